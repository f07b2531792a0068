// Stands in for the crypto library's checked exception of a failed crypto or token call.
package com.rsa.crypto;

public class CryptoException extends Exception {

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
