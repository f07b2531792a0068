/*
 * Signals that the CT-KIP server's certificate failed the trust check.
 */
package com.rsa.ctkip.exceptions;

/**
 * The server's certificate is not trusted.
 */
public class CtkipUntrustedCertException extends CTKIPException {
	public CtkipUntrustedCertException() {
	}
}
