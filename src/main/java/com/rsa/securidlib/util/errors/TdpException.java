/*
 * Checked failure of a transaction package; the optional code becomes its message.
 */
package com.rsa.securidlib.util.errors;

/**
 * The transaction data package could not be processed.
 */
public class TdpException extends Exception {
	public TdpException() {
	}

	public TdpException(String code) {
		super(code);
	}
}
