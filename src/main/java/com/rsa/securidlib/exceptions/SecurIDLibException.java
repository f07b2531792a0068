/*
 * Checked root of every library exception, so one catch covers them all; the code constructor
 * makes the code the value getMessage returns.
 */
package com.rsa.securidlib.exceptions;

/**
 * Base of the library's exceptions. An optional code string (for example "3002") tells the
 * failing step apart and is returned as the message.
 */
public class SecurIDLibException extends Exception {
	public SecurIDLibException() {
	}

	public SecurIDLibException(String code) {
		super(code);
	}
}
