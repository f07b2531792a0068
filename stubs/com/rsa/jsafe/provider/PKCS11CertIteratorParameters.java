// Stands in for the crypto library's parameters selecting certificates on a PKCS#11 token.
package com.rsa.jsafe.provider;

public class PKCS11CertIteratorParameters implements HardwareStore.CertIteratorParameters {

    private final byte[] id;
    private final String label;

    /** id and label may be null: any. */
    public PKCS11CertIteratorParameters(byte[] id, String label) {
        this.id = id;
        this.label = label;
    }

    public byte[] getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
