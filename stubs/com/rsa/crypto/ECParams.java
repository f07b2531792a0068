// Stands in for the crypto library's elliptic curve domain parameters.
package com.rsa.crypto;

public final class ECParams {

    private final byte[] encoded;

    public ECParams(byte[] encoded) {
        this.encoded = encoded.clone();
    }

    /** The DER encoding of the curve's parameters, copied. */
    public byte[] getEncoded() {
        return encoded.clone();
    }
}
