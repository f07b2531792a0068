/*
 * Converts token records between Android database rows and TokenEntry objects. On write, putToken
 * encrypts the root seed and device binding data with a key from DatabaseKeyManager and stores a
 * keyed hash of the serialized metadata plus the encrypted seed. On read, convertRowToToken
 * decrypts those columns, rebuilds the entry, recomputes the hash and rejects the row when the
 * hashes differ. readAllTokens applies that read step to every row of a cursor. Each step asks the
 * store for the key itself and wipes its own copy afterwards.
 */
package com.rsa.securidlib.android.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.rsa.securidlib.android.security.KeyedHash;
import com.rsa.securidlib.android.util.Base64Util;
import com.rsa.securidlib.crypto.SecretData;
import com.rsa.securidlib.crypto.provider.CryptoRouter;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SerializationException;
import com.rsa.securidlib.tokenstorage.TokenEntry;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Vector;

public class TokenRowMapper
{
	private static final String TAG = TokenRowMapper.class.getName();

	/**
	 * Supplies the key for encryption and hashing; every method calls getKey again instead of
	 * keeping a key in a field.
	 */
	private DatabaseKeyManager store;

	/**
	 * The context is only checked for null and is not kept.
	 */
	public TokenRowMapper(Context context, DatabaseKeyManager store) throws InvalidParameterException
	{
		if (context == null)
		{
			throw new InvalidParameterException();
		}

		this.store = store;
	}
	
	/**
	 * Reads the row the cursor currently points at without moving it. Null columns become null
	 * strings, 0 for most numbers and -1 for algorithm, max and signature counts. A hash mismatch
	 * throws DecryptFailException.
	 */
	final TokenEntry convertRowToToken(Cursor cursor) throws InvalidParameterException, EncryptFailException, DecryptFailException, CryptoInitializationException, DeviceIDInaccessibleException
	{
		if ( (cursor == null) || (cursor.getCount() == 0) || (cursor.isBeforeFirst()) || (cursor.isAfterLast()) )
		{
			throw new InvalidParameterException();
		}
		
		String nickname = null;
		if (!cursor.isNull(TokenColumn.NICKNAME.index))
		{
			nickname = cursor.getString(TokenColumn.NICKNAME.index);
		}
		
		String serialNumber = null;
		if (!cursor.isNull(TokenColumn.SERIAL_NUMBER.index))
		{
			serialNumber = cursor.getString(TokenColumn.SERIAL_NUMBER.index);
		}
		
		long expirationDate = 0;
		if (!cursor.isNull(TokenColumn.EXPIRATION_DATE.index))
		{
			expirationDate = cursor.getLong(TokenColumn.EXPIRATION_DATE.index);
		}
		
		int pinType = 0;
		if (!cursor.isNull(TokenColumn.PIN_TYPE.index))
		{
			pinType = cursor.getInt(TokenColumn.PIN_TYPE.index);
		}
		
		int prnPeriod = 0;
		if (!cursor.isNull(TokenColumn.PRN_PERIOD.index))
		{
			prnPeriod = cursor.getInt(TokenColumn.PRN_PERIOD.index);
		}
		
		int prnLength = 0;
		if (!cursor.isNull(TokenColumn.PRN_LENGTH.index))
		{
			prnLength = cursor.getInt(TokenColumn.PRN_LENGTH.index);
		}
					
		// decrypt the seed
		byte key[] = this.store.getKey();
		// The encrypted blob is kept alongside the plaintext because the integrity hash is taken
		// over the ciphertext as stored, not over the seed.
		byte encryptedSeed[] = null;
		SecretData rootSeed = null;
		if (!cursor.isNull(TokenColumn.ROOT_SEED.index))
		{
			encryptedSeed = cursor.getBlob(TokenColumn.ROOT_SEED.index);
			byte[] decryptedData = CryptoRouter.getInstance().decrypt(encryptedSeed, key);
			rootSeed = new SecretData(decryptedData);
		}

		int otpMode = 0;
		if (!cursor.isNull(TokenColumn.OTP_MODE.index))
		{
			otpMode = cursor.getInt(TokenColumn.OTP_MODE.index);
		}
		
		String bindingData = null;
		if (!cursor.isNull(TokenColumn.DEVICE_BINDING_DATA.index))
		{
			byte[] decryptedBindingData;
			bindingData = cursor.getString(TokenColumn.DEVICE_BINDING_DATA.index);
			// The column holds Base64 text of the ciphertext; an empty string is passed through
			// unchanged.
			if(bindingData != null && bindingData.length() > 0){
				try
				{
					byte[] dbBinaryData = Base64Util.decode(bindingData);
					// If decryption fails, bindingData keeps the Base64 text read from the column.
					decryptedBindingData = CryptoRouter.getInstance().decrypt(dbBinaryData, key);
					bindingData = new String(decryptedBindingData, "UTF-8");
				}
				catch (UnsupportedEncodingException e) 
				{				
					e.printStackTrace();
				}
				catch(DecryptFailException dE)
				{
					//no action - if we cant decrypt it just return it
				}
			}
		}
		
		// The last decryption is done here; computeHash fetches and wipes its own key copy.
		SecretData.wipe(key);
		// read the stored hash of the token data
		byte[] storedHash = null;
		if (!cursor.isNull(TokenColumn.TOKEN_HASH.index))
		{
			storedHash = cursor.getBlob(TokenColumn.TOKEN_HASH.index);
		}
		
		int algorithm = -1;
		if (!cursor.isNull(TokenColumn.ALGORITHM.index))
		{
			algorithm = cursor.getInt(TokenColumn.ALGORITHM.index);
		}
		
		int maxTXCount = -1;
		if (!cursor.isNull(TokenColumn.MAX_TXCOUNT.index))
		{
			maxTXCount = cursor.getInt(TokenColumn.MAX_TXCOUNT.index);
		}
		
		int signatureCount = -1;
		if (!cursor.isNull(TokenColumn.SIGNATURE_COUNT.index))
		{
			signatureCount = cursor.getInt(TokenColumn.SIGNATURE_COUNT.index);
		}

		
		long birthDate = 0;
		if (!cursor.isNull(TokenColumn.BIRTH_DATE.index))
		{
			birthDate = cursor.getLong(TokenColumn.BIRTH_DATE.index);
		}
		
		long lastTXTime = 0;
		if (!cursor.isNull(TokenColumn.LAST_TX_TIME.index))
		{
			lastTXTime = cursor.getLong(TokenColumn.LAST_TX_TIME.index);
		}
					
		int deviceCompliance = 0;
		if (!cursor.isNull(TokenColumn.DEVICE_COMPLIANCE.index))
		{
			deviceCompliance = cursor.getInt(TokenColumn.DEVICE_COMPLIANCE.index);
		}

		int disabled = 0;
		if (!cursor.isNull(TokenColumn.DISABLED.index))
		{
			disabled = cursor.getInt(TokenColumn.DISABLED.index);
		}
		
		/* convert to token */
		TokenEntry newToken = new TokenEntry(rootSeed, nickname, serialNumber, birthDate, expirationDate, prnLength,
				prnPeriod, otpMode, pinType, bindingData, algorithm, maxTXCount, signatureCount, lastTXTime, deviceCompliance, disabled);

		// Uses the same inputs as putToken, so a row edited outside putToken or written under
		// another key gives a different hash. A null ROOT_SEED leaves encryptedSeed null, and
		// computeHash then throws InvalidParameterException.
		byte[] computedHash = this.computeHash(newToken, encryptedSeed);
		//wipe the encrypted data
		SecretData.destroy(encryptedSeed);
		
		new StringBuilder ("convertRowSetToToken storedHash = ").append(Base64Util.encode(storedHash));
		new StringBuilder ("convertRowSetToToken computedHash = ").append(Base64Util.encode(computedHash));

		// A mismatch raises the same exception as a failed decryption, so callers cannot tell
		// altered data from a key problem.
		if(!Arrays.equals(storedHash, computedHash)){
			throw new DecryptFailException();
		}
				
		return newToken;
	}

	
	/**
	 * Seed encryption has to come before hashing, because the hash covers exactly the ciphertext
	 * bytes stored in ROOT_SEED, and reading recomputes it from that blob.
	 */
	public final void putToken(TokenEntry token, ContentValues values) throws InvalidParameterException, DecryptFailException, EncryptFailException, CryptoInitializationException, DeviceIDInaccessibleException
	{		
		if (token == null)
		{
			throw new InvalidParameterException();
		}
		
		values.put(TokenColumn.SERIAL_NUMBER.columnName, token.metadata.getSerialNumber());
		values.put(TokenColumn.NICKNAME.columnName, token.metadata.getNickname());
		values.put(TokenColumn.EXPIRATION_DATE.columnName, token.metadata.getExpirationDate());
		values.put(TokenColumn.PIN_TYPE.columnName, token.metadata.getType());
		values.put(TokenColumn.PRN_PERIOD.columnName, token.metadata.getInterval());
		values.put(TokenColumn.PRN_LENGTH.columnName, token.metadata.getLength());

		
		// encrypt the root seed
		byte[] seed = token.secret.decrypt();
		byte[] key = this.store.getKey();
		byte[] encryptedSeed = CryptoRouter.getInstance().encrypt(seed, key);
		SecretData.destroy(seed);
		
		// compute the hash of the token data
		byte[] hash = this.computeHash(token, encryptedSeed);

		values.put(TokenColumn.ROOT_SEED.columnName, encryptedSeed);

		values.put(TokenColumn.OTP_MODE.columnName, token.metadata.getMode());
		
		String bindingData = token.metadata.getDeviceBindingData();
		// Null or empty binding data is stored unchanged. Otherwise the UTF-8 bytes are encrypted
		// and Base64-encoded, which convertRowToToken reverses.
		if(bindingData != null && bindingData.length() > 0){
			try
			{
				byte[] encryptedBindingData = CryptoRouter.getInstance().encrypt(bindingData.getBytes("UTF-8"), key);
				bindingData = Base64Util.encode(encryptedBindingData);			
			}
			catch (UnsupportedEncodingException e) 
			{
				// UTF-8 is a charset every Java runtime must support, so this branch is not
				// expected to run.
				e.printStackTrace();
			}
		}
		values.put(TokenColumn.DEVICE_BINDING_DATA.columnName, bindingData);

		SecretData.wipe(key);

		values.put(TokenColumn.ALGORITHM.columnName, token.metadata.getAlgorithm());
		values.put(TokenColumn.MAX_TXCOUNT.columnName, token.metadata.getMaxTxCount());
		values.put(TokenColumn.SIGNATURE_COUNT.columnName, token.metadata.getTxCount());
		values.put(TokenColumn.BIRTH_DATE.columnName, token.metadata.getBirthDate());
		values.put(TokenColumn.LAST_TX_TIME.columnName, token.metadata.getLastTxTime());
		// Boxed as Long so the ContentValues.put(String, Long) overload is chosen.
		values.put(TokenColumn.DEVICE_COMPLIANCE.columnName, Long.valueOf(token.metadata.getDeviceCompliance()));
		values.put(TokenColumn.DISABLED.columnName, Long.valueOf(token.metadata.getDisabled()));
		new StringBuilder ("tokenToDatabaseContent hash = ").append(Base64Util.encode(hash));

		values.put(TokenColumn.TOKEN_HASH.columnName, hash);
	}

	/**
	 * Walks every row from the first one in cursor order. An empty or null cursor throws instead
	 * of returning an empty vector, and one bad row aborts the whole read.
	 */
	public final Vector<TokenEntry> readAllTokens
	(
			Cursor cursor
	) throws InvalidParameterException, EncryptFailException, DecryptFailException, CryptoInitializationException, DeviceIDInaccessibleException
	{
		// sanity check
		if ( (cursor == null) || (cursor.getCount() == 0) )
		{
			throw new InvalidParameterException();
		}
		
		cursor.moveToFirst();
		Vector<TokenEntry> tokens = new Vector<TokenEntry>();

		do
		{
			tokens.add(convertRowToToken(cursor));
		}
		while (cursor.moveToNext());
		
		return tokens;
	}
	
	/**
	 * Keyed hash fed the serialized metadata first and then the encrypted seed; changing that
	 * order or the inputs breaks verification of rows already stored.
	 */
	private byte[] computeHash
	(
			TokenEntry token,
			byte[] encryptedSeed
	) throws CryptoInitializationException, InvalidParameterException, DecryptFailException, DeviceIDInaccessibleException
	{
		if ( (token == null) || (encryptedSeed == null) )
		{
			throw new InvalidParameterException();
		}
		
		byte[] key = this.store.getKey();
		KeyedHash hash = new KeyedHash(key);
		try{
			hash.update(token.metadata.serialize());
		}catch(SerializationException se){
			// Serialization failure is reported to callers as an invalid parameter.
			throw new InvalidParameterException();
		}
		hash.update(encryptedSeed);
		SecretData.wipe(key);
		
		return hash.doFinal();
	}
}
