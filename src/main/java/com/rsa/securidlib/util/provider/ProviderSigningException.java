/*
 * Checked; sign uses the message form once the signature limit is reached.
 */
package com.rsa.securidlib.util.provider;

/**
 * The token cipher could not sign.
 */
public class ProviderSigningException extends Exception {
	public ProviderSigningException() {
	}

	public ProviderSigningException(String code) {
		super(code);
	}
}
