/*
 * Checked exception CtfImporter throws when a token's death date lies before now.
 */
package com.rsa.securidlib.ctf.exceptions;

import com.rsa.securidlib.exceptions.SecurIDLibException;

/**
 * The CTF token's death date has passed.
 */
public class CtfExpiredDeathDateException extends SecurIDLibException {
	public CtfExpiredDeathDateException() {
	}
}
