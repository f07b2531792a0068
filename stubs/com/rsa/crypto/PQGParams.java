// Stands in for the crypto library's DSA domain parameters (P, Q, G).
package com.rsa.crypto;

public final class PQGParams {

    private final byte[][] pqg;

    public PQGParams(byte[] p, byte[] q, byte[] g) {
        this.pqg = new byte[][] { p.clone(), q.clone(), g.clone() };
    }

    /** P, Q and G, copied. */
    public byte[][] getPQG() {
        return new byte[][] { pqg[0].clone(), pqg[1].clone(), pqg[2].clone() };
    }
}
