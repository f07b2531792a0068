/*
 * Message-less error for a password refused by the library.
 */
package com.rsa.securidlib.exceptions;

/**
 * The password was invalid.
 */
public class InvalidPasswordException extends SecurIDLibException {
	public InvalidPasswordException() {
	}
}
