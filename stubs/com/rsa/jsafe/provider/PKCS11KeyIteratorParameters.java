// Stands in for the crypto library's parameters selecting private keys on a PKCS#11 token.
package com.rsa.jsafe.provider;

public class PKCS11KeyIteratorParameters implements HardwareStore.KeyIteratorParameters {

    private final String alg;
    private final byte[] id;
    private final String label;

    /** alg ("RSA", "DSA", "EC"), id and label may be null: any. */
    public PKCS11KeyIteratorParameters(String alg, byte[] id, String label) {
        this.alg = alg;
        this.id = id;
        this.label = label;
    }

    public String getAlg() {
        return alg;
    }

    public byte[] getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
