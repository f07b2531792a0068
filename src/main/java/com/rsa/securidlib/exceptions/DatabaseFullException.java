/*
 * Storage error subtype for a store at capacity, without a code.
 */
package com.rsa.securidlib.exceptions;

/**
 * The token store already holds the maximum number of tokens.
 */
public class DatabaseFullException extends DatabaseException {
	public DatabaseFullException() {
	}
}
