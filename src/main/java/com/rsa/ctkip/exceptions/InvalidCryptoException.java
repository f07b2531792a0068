/*
 * Signals that CT-KIP cryptography could not be set up and carries no message.
 */
package com.rsa.ctkip.exceptions;

/**
 * The CT-KIP cryptographic provider is missing or unusable.
 */
public class InvalidCryptoException extends CTKIPException {
	public InvalidCryptoException() {
	}
}
