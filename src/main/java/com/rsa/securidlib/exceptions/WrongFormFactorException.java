/*
 * Message-less error for token data meant for another form factor.
 */
package com.rsa.securidlib.exceptions;

/**
 * The token data is for another form factor.
 */
public class WrongFormFactorException extends SecurIDLibException {
	public WrongFormFactorException() {
	}
}
