// Stands in for the crypto library's builder of keys and key parameters from their components.
package com.rsa.crypto;

public interface KeyBuilder {

    /** Either (modulus, private exponent) or the eight CRT values followed by the other primes (may be null). */
    PrivateKey newRSAPrivateKey(byte[]... components);

    PQGParams newPQGParams(byte[] p, byte[] q, byte[] g);

    PrivateKey newDSAPrivateKey(byte[] x, PQGParams params);

    /** encoded: the DER encoding of the curve's parameters. */
    ECParams newECParams(byte[] encoded);

    PrivateKey newECPrivateKey(byte[] s, ECParams params);
}
