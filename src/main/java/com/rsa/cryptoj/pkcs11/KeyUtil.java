/*
 * Maps algorithm names to shared PKCS#11 key-type constants and finds the PKCS11KeyBuilder behind
 * a crypto module. convertKey uses that lookup on both the reference's module and the target
 * module, requires the same builder instance, then searches the token by algorithm, id and label.
 */
package com.rsa.cryptoj.pkcs11;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.ncm.key.DeviceKeyIterator;
import com.rsa.crypto.ncm.key.PKCS11KeyBuilder;

/**
 * Key type constants and key conversion between modules.
 */
final class KeyUtil {

    /** PKCS#11 key types (CKK_RSA, CKK_DSA, CKK_EC), shared and compared by reference. */
    static final byte[] RSA_KEY_TYPE = {0};
    static final byte[] DSA_KEY_TYPE = {1};
    static final byte[] EC_KEY_TYPE = {3};

    private KeyUtil() {
    }

    /**
     * The shared key type constant of an algorithm name; any name but "RSA" and "DSA" is EC.
     */
    static byte[] keyType(String alg) {
        // Matching ignores case: "rsa" gives RSA_KEY_TYPE, "dsa" gives DSA_KEY_TYPE, and null or
        // "ECDSA" gives EC_KEY_TYPE.
        if ("RSA".equalsIgnoreCase(alg)) {
            return RSA_KEY_TYPE;
        }
        return "DSA".equalsIgnoreCase(alg) ? DSA_KEY_TYPE : EC_KEY_TYPE;
    }

    /**
     * The PKCS#11 token behind module, inside a wrapper or not.
     */
    static PKCS11KeyBuilder tokenOf(CryptoModule module) {
        // Only one wrapper level is removed; a nested wrapper still reaches the inner builder
        // because its getKeyBuilder delegates.
        if (module instanceof WrappedCryptoModule) {
            module = ((WrappedCryptoModule) module).getInnerModule();
        }
        // A module whose builder is not a PKCS11KeyBuilder throws ClassCastException.
        return (PKCS11KeyBuilder) module.getKeyBuilder();
    }

    /**
     * A reference to a key on module's token becomes a copy of the device key it names, ready to be
     * saved again; a reference to a key no longer there, or on another token, throws
     * CryptoException. Any other key is not converted: null.
     */
    static PrivateKey convertKey(PrivateKey key, CryptoModule module) throws CryptoException {
        if (!(key instanceof PKCS11PrivateKey)) {
            return null;
        }
        PKCS11PrivateKey ref = (PKCS11PrivateKey) key;
        // Builders are compared by identity, not equality.
        if (tokenOf(ref.getCryptoModule()) != tokenOf(module)) {
            throw new CryptoException("The key is on another token.");
        }
        // Only the first matching key is returned.
        DeviceKeyIterator found = tokenOf(module).newKeyIterator(ref.getAlg(), ref.getKeyId(), ref.getLabel());
        try {
            if (!found.hasNext()) {
                throw new CryptoException("The key is not on the device.");
            }
            return found.next();
        } finally {
            // Runs whether a key was found or CryptoException was thrown.
            found.clearSensitiveData();
        }
    }
}
