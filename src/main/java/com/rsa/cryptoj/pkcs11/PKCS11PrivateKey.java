/*
 * Refers to a private key stored on a PKCS#11 device by its module, manufacturer id, key id, label
 * and key-type marker, with no key material of its own. The getters return copies of the byte
 * arrays. clone copies the arrays but shares the module, label and type marker. The algorithm name
 * comes from comparing the type marker by identity.
 */
package com.rsa.cryptoj.pkcs11;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;

public final class PKCS11PrivateKey implements PrivateKey {

    private CryptoModule cryptoModule;
    private byte[] manufacturerId;
    private byte[] keyId;
    private String label;
    private byte[] keyType;

    PKCS11PrivateKey(CryptoModule cryptoModule, byte[] manufacturerId, byte[] keyId, String label, byte[] keyType) {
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
        return keyId.clone();
    }

    public String getLabel() throws SecurityException {
        return label;
    }

    /**
     * Does nothing, so the identifier fields stay unchanged.
     */
    public void clearSensitiveData() {
    }

    public Object clone(){
        PKCS11PrivateKey copy;
        try {
            copy = (PKCS11PrivateKey) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new SecurityException(e);
        }
        copy.cryptoModule = this.cryptoModule;
        copy.manufacturerId = ArrayUtil.copy(manufacturerId);
        copy.keyId = ArrayUtil.copy(keyId);
        copy.label = this.label;
        copy.keyType = keyType;
        return copy;
    }

    public String getAlg(){
        // Key types are shared constants, compared by reference.
        if (this.keyType == KeyUtil.RSA_KEY_TYPE)
            return "RSA";
        // Any marker other than the RSA or DSA constant reads as EC, including an equal array that
        // is a different object.
        return (this.keyType == KeyUtil.DSA_KEY_TYPE) ? "DSA" : "EC";
    }

    public CryptoModule getCryptoModule(){
        return cryptoModule;
    }

    /**
     * Always reports valid, without consulting the device.
     */
    public boolean isValid(){
        return true;
    }
}
