/*
 * Signals a CT-KIP URL whose length falls outside the accepted range.
 */
package com.rsa.ctkip.exceptions;

/**
 * The CT-KIP URL's length is invalid.
 */
public class CtkipInvalidUrlLengthException extends CTKIPException {
	public CtkipInvalidUrlLengthException() {
	}
}
