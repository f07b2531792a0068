/*
 * Message-less error for a PIN refused by the library.
 */
package com.rsa.securidlib.exceptions;

/**
 * The PIN was invalid.
 */
public class InvalidPinException extends SecurIDLibException {
	public InvalidPinException() {
	}
}
