/*
 * Holds all non-secret fields of a token and converts them to and from a byte blob built with
 * DataOutputStream. The byte-array constructor accepts three layouts, chosen by the first UTF
 * string. The legacy layout starts with the nickname, 2.00 adds birth date and transaction fields,
 * and 3.00 also adds device compliance and the disabled flag. serializeV2, serializeV3 and
 * serialize write those three layouts in that order. TokenEntry creates instances through the
 * field constructor and updates txCount and lastTxTime directly.
 */
package com.rsa.securidlib.tokenstorage;

import com.rsa.securidlib.exceptions.DeserializationException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SerializationException;
import com.rsa.securidlib.models.ITokenMetadata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TokenMetadata implements ITokenMetadata, ITokenMetadataConstants{
   // TokenMetadata format versions:
   // Current format, with device compliance and disabled fields
   private static final String TOKEN_BLOB_VERSION = "__3.00_201302__";
   
   
   // Previous format, without device compliance and disabled fields
   private static final String TOKEN_BLOB_VERSION_200 = "__2.00_201302__";

   private String nickname;
   private String serialNumber;
   private int length;
   private int interval;
   private int mode;
   private long expirationDate; 
   private int type;
   private String deviceBindingData;

   /**
    * Fields from here on are missing from the legacy layout, and deviceCompliance and disabled are
    * also missing from 2.00, so blobs in those layouts leave them at 0.
    */
   private long birthDate;
   private int algorithm;
   private int maxTxCount;
   /**
    * Package-private, like lastTxTime, so TokenEntry.setTxCount and setLastTxTime can change them
    * after construction.
    */
   int txCount;
   private int deviceCompliance;
   long lastTxTime;
   private int disabled;

   // Builds a metadata object from its single fields.
   TokenMetadata(String nickname, String serialNumber, long birthDate, long expirationDate, int length, int interval, int mode, int type, String deviceID, int algorithm, int maxTxCount, int txCount, long lastTxTime, int compliance, int disabled) {
      // Values are stored unchecked; TokenEntry rejects null strings before calling, and deviceID
      // is kept as deviceBindingData.
      this.nickname = nickname;
      this.serialNumber = serialNumber;
      this.length = length;
      this.interval = interval;
      this.mode = mode;
      this.expirationDate = expirationDate;
      this.type = type;
      this.deviceBindingData = deviceID;
      this.birthDate = birthDate;
      this.algorithm = algorithm;
      this.txCount = txCount;
      this.maxTxCount = maxTxCount;
      this.lastTxTime = lastTxTime;
      this.deviceCompliance = compliance;
      this.disabled = disabled;
   }
   
   // Legacy serialized format: 
   // UTF Nickname -> UTF Serial Number -> Int Length -> Int Interval -> Int Mode -> Int Type -> Long expiration date -> UTF deviceBindingData
   public TokenMetadata(byte[] metadataBlob) throws DeserializationException, InvalidParameterException {
      // A null or empty blob is reported as InvalidParameterException, not
      // DeserializationException.
      if (metadataBlob == null || metadataBlob.length <= 0) {
         throw new InvalidParameterException();
      }
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
               metadataBlob));
      
      String versionOrNickname;
      try {
         // The first UTF string will be nickname unless this is a newer version blob.
         // If empty nickname should be ok as a new token in legacy format.
         versionOrNickname = dis.readUTF();
         // Any first string starting with two underscores is handled as a version marker and must
         // equal one of the two known markers; any other string is read as a legacy nickname.
         if (versionOrNickname.startsWith(""+'_'+'_')) {
            if (versionOrNickname.equals(TOKEN_BLOB_VERSION)) {
               // The 3.00 layout is the 2.00 layout plus two trailing ints, so compliance and
               // disabled must be read after the shared fields.
               readExtendedFields(dis);
               deviceCompliance = dis.readInt();
               disabled = dis.readInt();
            }
            else if (versionOrNickname.equals(TOKEN_BLOB_VERSION_200)) {
               readExtendedFields(dis);
            } else {
               // Unknown version marker
               throw new DeserializationException();
            }
         }
         else 
         {
            nickname = versionOrNickname;
            readBaseFields(dis);
         }
      } catch (IOException e) {
         // A truncated blob (EOFException) or malformed UTF bytes end up here as
         // DeserializationException.
         throw new DeserializationException();
      }    
   }
   
   private void readExtendedFields(DataInputStream dis)
            throws DeserializationException, IOException {
      // UTF nickname
      nickname = dis.readUTF();
      // The legacy and extended paths both read these fields in the same order after the nickname.
      readBaseFields(dis);
      
      // Extended fields
      birthDate = dis.readLong();
      algorithm = dis.readInt();
      maxTxCount = dis.readInt();
      txCount = dis.readInt();
      lastTxTime = dis.readLong();
   }
   
   private void readBaseFields(DataInputStream dis)
            throws DeserializationException, IOException {
      // UTF serial number
      serialNumber = dis.readUTF();
      
      // Int length
      length = dis.readInt();
      
      //Int interval
      interval = dis.readInt();
      
      //Int mode
      mode = dis.readInt();
      
      // Int type
      type = dis.readInt();
      
      // Long expiration date
      expirationDate = dis.readLong();
      
      // UTF deviceBindingData
      deviceBindingData = dis.readUTF();      
   }
   
   // Getters
   @Override
   public int getAlgorithm() {
      return algorithm;
   }
   
   @Override
   public long getBirthDate() {
      return birthDate;
   }
         
   @Override
   public String getDeviceBindingData() {
      return deviceBindingData;
   }
   
   public long getDeviceCompliance() {
      return deviceCompliance;
   }
   
   public long getDisabled() {
      return disabled;
   }   
   
   @Override
   public long getExpirationDate() {
      return expirationDate;
   }
   
   @Override
   public int getInterval() {
      return interval;
   }
   
   @Override
   public long getLastTxTime() {
      return lastTxTime;
   }
   
   @Override
   public int getLength() {
      return length;
   }
   
   @Override
   public int getMaxTxCount() {
      return maxTxCount;
   }
   
   @Override
   public int getMode() {
      return mode;
   }
   
   @Override
   public String getNickname() {
      return nickname;
   }
   
   @Override
   public String getSerialNumber() {
      return serialNumber;
   }
   
   @Override
   public int getTxCount() {
      return txCount;
   }
   
   @Override
   public int getType() {
      return type;
   }
   
   @Override
   public boolean isTokenAlive(long cTime) {
      // Alive means birthDate <= cTime <= expirationDate. With birth 500 and expiration 1000,
      // cTime 500 and 1000 are alive while 499 and 1001 are not; cTime must use the same unit as
      // the stored dates.
      return !isTokenExpired(cTime) && cTime >= getBirthDate();
   }
   
   @Override
   public boolean isTokenExpired(long cTime) {
      return cTime > getExpirationDate();
   }
   
   // Create metadata blob using the current format
   public byte[] serialize() throws SerializationException {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      
      try {
         // Null strings are written as empty, so they read back as "". Example: nickname "A",
         // serial "123" and empty binding data give 17 marker bytes, 3 + 5 + 2 string bytes and 60
         // numeric bytes, 87 bytes in all.
         dos.writeUTF(TOKEN_BLOB_VERSION);
         dos.writeUTF(nickname == null ? "" : nickname);
         dos.writeUTF(serialNumber == null ? "" : serialNumber);
         dos.writeInt(length);
         dos.writeInt(interval);
         dos.writeInt(mode);
         dos.writeInt(type);
         dos.writeLong(expirationDate);
         dos.writeUTF(deviceBindingData == null ? "" : deviceBindingData);         
         dos.writeLong(birthDate);
         dos.writeInt(algorithm);
         dos.writeInt(maxTxCount);
         dos.writeInt(txCount);
         dos.writeLong(lastTxTime);
         dos.writeInt(deviceCompliance);
         dos.writeInt(disabled);

         dos.flush();
         return bos.toByteArray();
      } catch (IOException ioe) {
         // writeUTF throws when a string's modified UTF-8 form exceeds 65535 bytes, the limit of
         // its two-byte length prefix, and that surfaces here.
         throw new SerializationException();
      } 
   }
   
   // Create metadata blob using old "legacy" format without version marker
   public byte[] serializeV2() throws SerializationException {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      
      try {
         // Without a marker, the constructor reads the first string as the nickname; only the base
         // fields are written, so the example token above takes 34 bytes.
         dos.writeUTF(nickname == null ? "" : nickname);
         dos.writeUTF(serialNumber == null ? "" : serialNumber);
         dos.writeInt(length);
         dos.writeInt(interval);
         dos.writeInt(mode);
         dos.writeInt(type);
         dos.writeLong(expirationDate);
         dos.writeUTF(deviceBindingData == null ? "" : deviceBindingData);         
         
         dos.flush();
         return bos.toByteArray();
      } catch (IOException ioe) {
         throw new SerializationException();
      }
      
   }

   // Create metadata blob using version 2.00 format
   public byte[] serializeV3() throws SerializationException {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);

      try {
         // Writes the 2.00 marker, which the constructor handles with readExtendedFields alone;
         // compliance and disabled are omitted and read back as 0.
         dos.writeUTF(TOKEN_BLOB_VERSION_200);
         dos.writeUTF(nickname == null ? "" : nickname);
         dos.writeUTF(serialNumber == null ? "" : serialNumber);
         dos.writeInt(length);
         dos.writeInt(interval);
         dos.writeInt(mode);
         dos.writeInt(type);
         dos.writeLong(expirationDate);
         dos.writeUTF(deviceBindingData == null ? "" : deviceBindingData);
         
         dos.writeLong(birthDate);
         dos.writeInt(algorithm);
         dos.writeInt(maxTxCount);
         dos.writeInt(txCount);
         dos.writeLong(lastTxTime);

         dos.flush();
         return bos.toByteArray();
      } catch (IOException ioe) {
         throw new SerializationException();
      }

   }
   
   /**
    * Disabled and nickname are the only fields with setters.
    */
   public void setDisabled(int isDisabled) {
      this.disabled = isDisabled;
   }

   public void setNickname(String nickname){
      this.nickname = nickname;
   }
   
}
