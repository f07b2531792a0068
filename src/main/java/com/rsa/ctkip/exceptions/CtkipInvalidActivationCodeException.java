/*
 * Raised when the server answers with an AccessDenied status.
 */
package com.rsa.ctkip.exceptions;

/**
 * The CT-KIP server refused the activation code.
 */
public class CtkipInvalidActivationCodeException extends CTKIPException {
	public CtkipInvalidActivationCodeException() {
	}
}
