/*
 * Checked exception for a wrong CTF password, carrying no message or code.
 */
package com.rsa.securidlib.ctf.exceptions;

import com.rsa.securidlib.exceptions.SecurIDLibException;

/**
 * The CTF password was incorrect.
 */
public class CtfPasswordIncorrectException extends SecurIDLibException {
	public CtfPasswordIncorrectException() {
	}
}
