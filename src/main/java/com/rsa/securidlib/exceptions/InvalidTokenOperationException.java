/*
 * Message-less error for an operation the given token does not support.
 */
package com.rsa.securidlib.exceptions;

/**
 * The operation does not apply to the token.
 */
public class InvalidTokenOperationException extends SecurIDLibException {
	public InvalidTokenOperationException() {
	}
}
