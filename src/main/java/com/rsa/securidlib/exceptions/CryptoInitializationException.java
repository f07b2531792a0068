/*
 * Message-less error for a crypto primitive that could not start.
 */
package com.rsa.securidlib.exceptions;

/**
 * The cryptographic implementation could not be initialized.
 */
public class CryptoInitializationException extends SecurIDLibException {
	public CryptoInitializationException() {
	}
}
