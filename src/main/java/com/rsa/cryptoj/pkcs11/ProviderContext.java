package com.rsa.cryptoj.pkcs11;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.ncm.key.PKCS11KeyBuilder;

import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;

/**
 * What the parts of a provider over one PKCS#11 token share: the token's crypto module and the
 * certificate factories.
 */
public final class ProviderContext {

    private final CryptoModule cryptoModule;
    private final Map<String, CertificateFactory> factories = new HashMap<String, CertificateFactory>();

    /**
     * Opens the token that config names by its library path and token label.
     */
    public ProviderContext(PKCS11Config config) {
        this.cryptoModule = PKCS11KeyBuilder.openToken(config.getLibraryPath(), config.getTokenLabel());
    }

    public CryptoModule getCryptoModule() {
        return cryptoModule;
    }

    /**
     * One factory per certificate type, made on first use.
     */
    synchronized CertificateFactory getCertificateFactory(String type) throws CertificateException {
        CertificateFactory factory = factories.get(type);
        if (factory == null) {
            factory = CertificateFactory.getInstance(type);
            factories.put(type, factory);
        }
        return factory;
    }
}
