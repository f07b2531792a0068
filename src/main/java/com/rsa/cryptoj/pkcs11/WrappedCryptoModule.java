/*
 * Delegates key building to an inner module; KeyUtil.tokenOf unwraps it to reach the inner
 * module's PKCS#11 builder.
 */
package com.rsa.cryptoj.pkcs11;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KeyBuilder;

/**
 * A crypto module laid over another one; it builds keys with the inner module's builder.
 */
public class WrappedCryptoModule implements CryptoModule {

    private final CryptoModule innerModule;

    public WrappedCryptoModule(CryptoModule innerModule) {
        this.innerModule = innerModule;
    }

    public CryptoModule getInnerModule() {
        return innerModule;
    }

    /**
     * Callers get the inner module's builder itself, not a wrapped one.
     */
    public KeyBuilder getKeyBuilder() {
        return innerModule.getKeyBuilder();
    }
}
