/*
 * Adapts the shared CipherEngine and Crypto singletons to CipherInterface: feed hands bytes to the
 * engine, and crypt runs Crypto.crypt with that same engine, so both calls act on one engine
 * instance.
 */
package com.rsa.securidlib.android.crypto2;

import com.rsa.ctkip.client.CipherInterface;
import com.rsa.crypto.Crypto;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.keys.KeyMaterial;
import com.rsa.securidlib.android.crypto.CipherEngine;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

public final class DataCipher implements CipherInterface {

    private CipherEngine engine = CipherEngine.getInstance();
    private Crypto crypto = Crypto.getInstance();

    @Override
    public final void feed(byte[] buffer) throws EncryptFailException {

        // Null or empty buffers are ignored without error; a CryptoException from the engine is
        // rethrown as EncryptFailException.
        if ((buffer != null) && (buffer.length != 0)) {
            try {
                engine.feed(buffer);
            } catch (CryptoException ce) {
                throw new EncryptFailException();
            }
        }

    }

    @Override
    public final byte[] crypt(byte[] data, KeyMaterial modulus, KeyMaterial exponent)
            throws InvalidParameterException {

        // Any null argument is rejected before the engine is touched.
        if ((data == null) || (modulus == null) || (exponent == null)) {
            throw new InvalidParameterException();
        }

        return Crypto.crypt(data, modulus, exponent, engine);
    }

    @Override
    public final boolean isReady() {
        // Always true; no state in this class gates readiness.
        return true;
    }
}
