/*
 * Decryption failure with an optional code; SdtidImporter also throws it on MAC mismatch.
 */
package com.rsa.securidlib.exceptions;

/**
 * The decryption of data failed.
 */
public class DecryptFailException extends SecurIDLibException {
	public DecryptFailException() {
	}

	public DecryptFailException(String code) {
		super(code);
	}
}
