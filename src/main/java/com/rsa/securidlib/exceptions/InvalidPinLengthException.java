/*
 * Message-less error for a PIN of a length the library refuses.
 */
package com.rsa.securidlib.exceptions;

/**
 * The PIN's length was invalid.
 */
public class InvalidPinLengthException extends SecurIDLibException {
	public InvalidPinLengthException() {
	}
}
