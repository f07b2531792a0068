/*
 * Signals a CT-KIP URL that failed validation and carries no message.
 */
package com.rsa.ctkip.exceptions;

/**
 * The CT-KIP URL is invalid.
 */
public class CtkipInvalidUrlException extends CTKIPException {
	public CtkipInvalidUrlException() {
	}
}
