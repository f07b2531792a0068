// Stands in for the crypto library's JCA hardware store; here only its kinds of iterator parameters.
package com.rsa.jsafe.provider;

public class HardwareStore {

    /** Selects the certificates an iterator returns. */
    public interface CertIteratorParameters {
    }

    /** Selects the keys an iterator returns. */
    public interface KeyIteratorParameters {
    }
}
