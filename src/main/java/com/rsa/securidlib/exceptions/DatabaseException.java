/*
 * Base of storage errors; its optional code becomes the exception message.
 */
package com.rsa.securidlib.exceptions;

/**
 * An arbitrary database error occurred.
 */
public class DatabaseException extends SecurIDLibException {
	public DatabaseException() {
	}

	public DatabaseException(String code) {
		super(code);
	}
}
