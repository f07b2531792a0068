/*
 * Checked format error for CTF text; a typo subtype narrows checksum mismatches.
 */
package com.rsa.securidlib.ctf.exceptions;

import com.rsa.securidlib.exceptions.SecurIDLibException;

/**
 * The CTF string is not in a known format.
 */
public class InvalidCtfFormatException extends SecurIDLibException {
	public InvalidCtfFormatException() {
	}
}
