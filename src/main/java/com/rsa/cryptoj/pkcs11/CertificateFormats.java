/*
 * Maps each stored certificate encoding to the JCA type that parses it.
 */
package com.rsa.cryptoj.pkcs11;

/**
 * Encodings of the certificates kept on a token, with the certificate type that decodes them.
 */
enum CertificateFormats {

    DER("X.509");

    final String type;

    CertificateFormats(String type) {
        this.type = type;
    }
}
