/*
 * Message-less error for stored data that cannot be read back.
 */
package com.rsa.securidlib.exceptions;

/**
 * A stored blob could not be read back.
 */
public class DeserializationException extends SecurIDLibException {
	public DeserializationException() {
	}
}
