package com.rsa.securidlib.exceptions;

/**
 * Carries an optional message, kept in this class's own field.
 */
public class TransactionSigningException extends SecurIDLibException {
	private String message;

	public TransactionSigningException() {
	}

	public TransactionSigningException(String msg) {
		this.message = msg;
	}
}
