/*
 * Wraps one SHA-256 MessageDigest; hash gives a fresh 32-byte digest per call because digest(data)
 * resets the engine afterwards.
 */
package com.rsa.securidlib.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Plain SHA-256 digest of a byte array.
 */
public final class MessageHasher {
	/**
	 * MessageDigest keeps internal state, so one hasher should not serve two threads at once.
	 */
	private final MessageDigest digest;

	public MessageHasher() {
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			// every Java platform has SHA-256
			throw new IllegalStateException(e);
		}
	}

	// returns the 32-byte digest of data; each call starts afresh
	public byte[] hash(byte[] data) {
		return digest.digest(data);
	}
}
