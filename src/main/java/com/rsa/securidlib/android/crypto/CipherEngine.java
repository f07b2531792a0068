/*
 * Exposes one SecureRandom, created when the class loads and shared by the whole library through
 * getInstance. feed fills a buffer through nextBytes.
 */
package com.rsa.securidlib.android.crypto;

import com.rsa.crypto.CryptoException;

import java.security.ProviderException;
import java.security.SecureRandom;

/**
 * The platform's random source, shared: fills buffers with random bytes.
 */
public final class CipherEngine extends SecureRandom {

    private static final CipherEngine instance = new CipherEngine();

    private CipherEngine() {
    }

    public static CipherEngine getInstance() {
        return instance;
    }

    /**
     * Fills the buffer with random bytes.
     */
    public final void feed(byte[] buffer) throws CryptoException {
        try {
            nextBytes(buffer);
        } catch (ProviderException e) {
            throw new CryptoException(e.getMessage());
        }
    }
}
