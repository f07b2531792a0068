/*
 * Turns raw token certificate bytes into JCA certificates through the context's factory.
 */
package com.rsa.cryptoj.pkcs11;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * Decodes the certificates read from a token.
 */
final class CertificateDecoder {

    private CertificateDecoder() {
    }

    /**
     * Decodes the remaining bytes of data, in the given format, with the context's certificate
     * factory.
     */
    static Certificate decode(ProviderContext context, CertificateFormats format, ByteBuffer data)
            throws CertificateException {
        // Reads from the buffer's position to its limit, so the buffer is consumed: its position
        // ends at the limit.
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        return context.getCertificateFactory(format.type).generateCertificate(new ByteArrayInputStream(bytes));
    }
}
