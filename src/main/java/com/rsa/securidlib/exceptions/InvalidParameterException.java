/*
 * Raised for null arguments; the two transaction-length errors extend it.
 */
package com.rsa.securidlib.exceptions;

/**
 * A null or invalid parameter was passed.
 */
public class InvalidParameterException extends SecurIDLibException {
	public InvalidParameterException() {
	}
}
