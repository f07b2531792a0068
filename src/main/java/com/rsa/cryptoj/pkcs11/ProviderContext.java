/*
 * Owns one opened PKCS#11 token module and hands out certificate factories to the provider parts
 * built on it.
 */
package com.rsa.cryptoj.pkcs11;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.ncm.key.PKCS11KeyBuilder;

import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * What the parts of a provider over one PKCS#11 token share: the token's crypto module and
 * certificate factories.
 */
public final class ProviderContext {

    private final CryptoModule cryptoModule;

    /**
     * Opens the token that config names by its library path and token label.
     */
    public ProviderContext(PKCS11Config config) {
        // The token is opened as soon as the context is constructed, not when first used.
        this.cryptoModule = PKCS11KeyBuilder.openToken(config.getLibraryPath(), config.getTokenLabel());
    }

    public CryptoModule getCryptoModule() {
        return cryptoModule;
    }

    /**
     * A factory for the certificate type.
     */
    CertificateFactory getCertificateFactory(String type) throws CertificateException {
        // Each call asks the JCA for a factory, so nothing is cached here.
        return CertificateFactory.getInstance(type);
    }
}
