/*
 * Holds signature bytes as given; the constructor and the getter share the caller's array, so
 * later changes to that array show through.
 */
package com.rsa.securidlib;

/**
 * The raw signature of a transaction.
 */
public final class TransactionSignature {

	private final byte[] signature;

	public TransactionSignature(byte[] signature) {
		this.signature = signature;
	}

	/**
	 * @return the signature bytes
	 */
	public final byte[] getSignature() {
		return signature;
	}
}
