package com.rsa.ctkip.exceptions;

/**
 * The CT-KIP server answered with an error.
 */
public class CtkipServerErrorException extends CTKIPException {
	public CtkipServerErrorException() {
	}

	public CtkipServerErrorException(String code) {
		super(code);
	}
}
