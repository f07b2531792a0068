/*
 * Parameter error subtype for a transaction data package beyond the permitted length.
 */
package com.rsa.securidlib.exceptions;

/**
 * The transaction data package is too long.
 */
public class InvalidTdpLengthException extends InvalidParameterException {
	public InvalidTdpLengthException() {
	}
}
