package com.rsa.securidlib.exceptions;

/**
 * Carries an optional message, also handed to the parent so that getMessage returns it.
 */
public class TransactionSigningException extends SecurIDLibException {
	private String message;

	public TransactionSigningException() {
	}

	public TransactionSigningException(String msg) {
		super(msg);
		this.message = msg;
	}
}
