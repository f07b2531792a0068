/*
 * Raised when posting to the CT-KIP server fails with I/O.
 */
package com.rsa.ctkip.exceptions;

/**
 * The CT-KIP server could not be reached.
 */
public class CtkipCommunicationException extends CTKIPException {
	public CtkipCommunicationException() {
	}
}
