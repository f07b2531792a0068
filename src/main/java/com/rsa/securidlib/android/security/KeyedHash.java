/*
 * Wraps one HMAC-SHA256 Mac keyed at construction. Callers feed data with update and then take the
 * tag with doFinal, which also resets the Mac for the next tag under the same key.
 */
package com.rsa.securidlib.android.security;

import com.rsa.securidlib.exceptions.CryptoInitializationException;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA256 under the database key. The token table stores it over the serialized metadata
 * followed by the encrypted seed, so a changed row no longer matches.
 */
public final class KeyedHash {
	private final Mac mac;

	public KeyedHash(byte[] key) throws CryptoInitializationException {
		try {
			mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
		} catch (GeneralSecurityException e) {
			throw new CryptoInitializationException();
		}
	}

	public void update(byte[] data) {
		mac.update(data);
	}

	public byte[] doFinal() {
		return mac.doFinal();
	}
}
