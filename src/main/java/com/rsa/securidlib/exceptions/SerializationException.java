/*
 * Message-less error for data that could not be written out.
 */
package com.rsa.securidlib.exceptions;

/**
 * A blob could not be written.
 */
public class SerializationException extends SecurIDLibException {
	public SerializationException() {
	}
}
