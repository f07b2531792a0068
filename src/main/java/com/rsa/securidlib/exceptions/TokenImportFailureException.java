/*
 * Catch-all import error, used where a lower-level failure has no closer match.
 */
package com.rsa.securidlib.exceptions;

/**
 * An arbitrary import error occurred.
 */
public class TokenImportFailureException extends SecurIDLibException {
	public TokenImportFailureException() {
	}
}
