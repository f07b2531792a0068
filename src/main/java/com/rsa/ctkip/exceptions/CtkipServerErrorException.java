/*
 * Signals an error reply from the CT-KIP server and carries no details.
 */
package com.rsa.ctkip.exceptions;

/**
 * The CT-KIP server answered with an error.
 */
public class CtkipServerErrorException extends CTKIPException {
	public CtkipServerErrorException() {
	}
}
