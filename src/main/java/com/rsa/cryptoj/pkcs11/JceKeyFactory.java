/*
 * Builds JCA key handles for keys that remain on a PKCS#11 token.
 */
package com.rsa.cryptoj.pkcs11;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.ncm.key.DeviceKey;

import java.security.Key;

/**
 * Makes the JCA keys that stand for keys of the crypto library.
 */
final class JceKeyFactory {

    private JceKeyFactory() {
    }

    /**
     * A private key read from module's token becomes a JceKeyWrapper over a PKCS11PrivateKey that
     * refers to it by the token's manufacturer id and the key's id, label and type. The wrapper
     * reports alg, or the key type's name when alg is null.
     */
    static Key toJceKey(String alg, PrivateKey key, CryptoModule module) {
        // The key must be a DeviceKey; any other PrivateKey throws ClassCastException here.
        DeviceKey deviceKey = (DeviceKey) key;
        try {
            PKCS11PrivateKey ref = new PKCS11PrivateKey(module, KeyUtil.tokenOf(module).getManufacturerID(),
                    deviceKey.getKeyID(), deviceKey.getKeyLabel(), KeyUtil.keyType(key.getAlg()));
            // Example: alg null and an EC key report the reference's algorithm instead.
            return new JceKeyWrapper(alg != null ? alg : ref.getAlg(), ref);
        } catch (CryptoException e) {
            // Attribute read failures turn unchecked, so toJceKey declares no checked exception.
            throw new SecurityException("Failed to read the key's attributes.", e);
        }
    }
}
