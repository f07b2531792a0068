/*
 * Raised when token data is malformed, incomplete or of an unknown version.
 */
package com.rsa.securidlib.exceptions;

/**
 * The format of the token data is not supported.
 */
public class UnsupportedTokenFormatException extends SecurIDLibException {
	public UnsupportedTokenFormatException() {
	}
}
