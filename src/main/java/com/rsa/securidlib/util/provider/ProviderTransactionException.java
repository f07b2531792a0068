/*
 * Checked; its message, when given, says why package data could not be decrypted or parsed.
 */
package com.rsa.securidlib.util.provider;

/**
 * The transaction data could not be processed.
 */
public class ProviderTransactionException extends Exception {
	public ProviderTransactionException() {
	}

	public ProviderTransactionException(String code) {
		super(code);
	}
}
