/*
 * Message-less error for an encryption step, including cipher creation, that failed.
 */
package com.rsa.securidlib.exceptions;

/**
 * The encryption of data failed.
 */
public class EncryptFailException extends SecurIDLibException {
	public EncryptFailException() {
	}
}
