/*
 * Converts a JCA curve description into the library's ECParams via its DER encoding.
 */
package com.rsa.cryptoj.pkcs11;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.KeyBuilder;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECParameterSpec;

/**
 * Turns JCA elliptic curve parameters into the crypto library's.
 */
final class ECParamsConverter {

    private ECParamsConverter() {
    }

    /**
     * The curve goes to the builder as its DER encoding (the named curve's OID), as a PKCS#11
     * token keeps it. A curve the platform does not know throws CryptoException.
     */
    static ECParams toECParams(ECParameterSpec spec, KeyBuilder builder) throws CryptoException {
        // Platform AlgorithmParameters performs the encoding, so only curves the platform
        // recognizes can be converted.
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(spec);
            return builder.newECParams(params.getEncoded());
        } catch (GeneralSecurityException | IOException e) {
            throw new CryptoException("Unsupported EC parameters.", e);
        }
    }
}
