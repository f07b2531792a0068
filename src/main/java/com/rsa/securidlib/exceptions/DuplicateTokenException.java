/*
 * Storage error subtype for a serial number already held in the store.
 */
package com.rsa.securidlib.exceptions;

/**
 * A token with the same serial number is already stored.
 */
public class DuplicateTokenException extends DatabaseException {
	public DuplicateTokenException() {
	}
}
