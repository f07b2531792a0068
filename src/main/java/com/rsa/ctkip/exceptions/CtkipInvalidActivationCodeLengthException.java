/*
 * A CT-KIP failure for an activation code of invalid length.
 */
package com.rsa.ctkip.exceptions;

/**
 * The activation code's length is invalid.
 */
public class CtkipInvalidActivationCodeLengthException extends CTKIPException {
	public CtkipInvalidActivationCodeLengthException() {
	}
}
