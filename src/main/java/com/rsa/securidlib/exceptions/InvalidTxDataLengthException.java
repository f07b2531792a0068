/*
 * Parameter error subtype for transaction data beyond the permitted length.
 */
package com.rsa.securidlib.exceptions;

/**
 * The transaction data is too long.
 */
public class InvalidTxDataLengthException extends InvalidParameterException {
	public InvalidTxDataLengthException() {
	}
}
