/*
 * Refers to a public key stored on a PKCS#11 device by its module, manufacturer id, key id, label
 * and key-type marker. It also serves as a JCE-style key. getAlgorithm maps to the type marker,
 * getFormat reports "PKCS11Key" and getEncoded delegates to KeyEncoder. clone copies the id arrays
 * and shares the other fields. delete, clearSensitiveData and isValid perform no device work.
 */
package com.rsa.cryptoj.pkcs11;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.PKCS11Key;

public final class PKCS11PublicKey implements PublicKey, PKCS11Key {

    private CryptoModule cryptoModule;
    private byte[] manufacturerId;
    private byte[] keyId;
    private String label;
    private byte[] keyType;

    PKCS11PublicKey(CryptoModule cryptoModule, byte[] manufacturerId, byte[] keyId, String label, byte[] keyType) {
        this.cryptoModule = cryptoModule;
        this.manufacturerId = manufacturerId;
        this.keyId = keyId;
        this.label = label;
        this.keyType = keyType;
    }

    public byte[] getManufacturerId(){
        return this.manufacturerId.clone();
    }

    public byte[] getKeyId() throws SecurityException {
        return this.keyId.clone();
    }

    /**
     * Empty in this class: the key is not removed from the device.
     */
    public void delete() throws SecurityException {
    }

    public void clearSensitiveData(){
    }

    /**
     * The random source is ignored, and the result is always true.
     */
    public boolean isValid(SecureRandom rng){
        return true;
    }

    public String getAlgorithm(){
        return getAlg();
    }

    public byte[] getEncoded() {
        // Passes null as the first argument, with this key as the object to encode.
        return KeyEncoder.encode(null, this);
    }

    public String getFormat(){
        return "PKCS11Key";
    }

    public String getAlg(){
        // Key types are shared constants, compared by reference.
        if (this.keyType == KeyUtil.RSA_KEY_TYPE)
            return "RSA";
        // Any marker other than the RSA or DSA constant reads as EC, because the constants are
        // compared by reference.
        return (this.keyType == KeyUtil.DSA_KEY_TYPE) ? "DSA" : "EC";
    }

    public CryptoModule getCryptoModule(){
        return cryptoModule;
    }

    /**
     * The copy gets its own manufacturer id and key id arrays, while the module, label and type
     * marker are shared, so getAlg still matches by reference.
     */
    public Object clone() {
        PKCS11PublicKey copy;
        try {
            copy = (PKCS11PublicKey) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new SecurityException(e);
        }
        copy.cryptoModule = this.cryptoModule;
        copy.manufacturerId = ArrayUtil.copy(this.manufacturerId);
        copy.keyId = ArrayUtil.copy(this.keyId);
        copy.label = this.label;
        copy.keyType = this.keyType;
        return copy;
    }
}
