/*
 * Message-less error raised when the token storage cannot be attached.
 */
package com.rsa.securidlib.exceptions;

/**
 * The token storage could not be attached.
 */
public class StorageInitializationException extends SecurIDLibException {
	public StorageInitializationException() {
	}
}
