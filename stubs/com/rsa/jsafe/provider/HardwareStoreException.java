// Stands in for the crypto library's exception of a failed hardware store call.
package com.rsa.jsafe.provider;

public class HardwareStoreException extends Exception {

    public HardwareStoreException(String message) {
        super(message);
    }

    public HardwareStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
