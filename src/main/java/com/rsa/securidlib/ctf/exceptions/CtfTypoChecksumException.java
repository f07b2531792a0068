/*
 * Format-error subtype, thrown when the CTF checksum bytes disagree.
 */
package com.rsa.securidlib.ctf.exceptions;

/**
 * The CTF string's checksum does not match: a typo.
 */
public class CtfTypoChecksumException extends InvalidCtfFormatException {
	public CtfTypoChecksumException() {
	}
}
