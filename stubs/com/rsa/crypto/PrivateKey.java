// Stands in for the crypto library's private key interface.
package com.rsa.crypto;

public interface PrivateKey extends Cloneable {

    /** "RSA", "DSA" or "EC". */
    String getAlg();

    void clearSensitiveData();

    Object clone();
}
