/*
 * Exposes a token-resident crypto key through the JCA PrivateKey interface, keeping only an
 * algorithm name and the underlying key.
 */
package com.rsa.cryptoj.pkcs11;

/**
 * A JCA private key over a private key of the crypto library. The key's value stays where the
 * crypto key keeps it (on the token), so there is no encoding: getFormat and getEncoded return
 * null.
 */
public final class JceKeyWrapper implements java.security.PrivateKey {

    private static final long serialVersionUID = 1L;

    private final String algorithm;
    /**
     * Transient, so a deserialized wrapper keeps its algorithm name but has a null crypto key.
     */
    private final transient com.rsa.crypto.PrivateKey cryptoKey;

    JceKeyWrapper(String algorithm, com.rsa.crypto.PrivateKey cryptoKey) {
        this.algorithm = algorithm;
        this.cryptoKey = cryptoKey;
    }

    public com.rsa.crypto.PrivateKey getCryptoKey() {
        return cryptoKey;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getFormat() {
        return null;
    }

    public byte[] getEncoded() {
        return null;
    }
}
