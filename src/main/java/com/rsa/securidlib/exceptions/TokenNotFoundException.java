/*
 * Message-less error for a token lookup that found nothing.
 */
package com.rsa.securidlib.exceptions;

/**
 * The token could not be found in the database.
 */
public class TokenNotFoundException extends SecurIDLibException {
	public TokenNotFoundException() {
	}
}
