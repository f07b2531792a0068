/*
 * Wraps a JCE AES/ECB/NoPadding Cipher so callers push exactly one 16-byte block per call; init
 * must run before processBlock, and checked JCE errors come back as IllegalStateException.
 */
package com.rsa.securidlib.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 on single 16-byte blocks, the engine of CipherContext.
 */
public final class BlockCipher {

	private Cipher aes;

	/**
	 * @param key key bytes, 16 of them from keyOffset
	 * @param keyOffset offset into key
	 * @param encrypt true to encrypt, false to decrypt
	 */
	public final void init(byte[] key, int keyOffset, boolean encrypt) {
		try {
			// Each init makes a new Cipher; fewer than 16 key bytes from keyOffset make
			// SecretKeySpec throw.
			aes = Cipher.getInstance("AES/ECB/NoPadding");
			aes.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
					new SecretKeySpec(key, keyOffset, 16, "AES"));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the number of bytes written (16)
	 */
	public final int processBlock(byte[] in, int inOffset, byte[] out, int outOffset) {
		try {
			return aes.doFinal(in, inOffset, 16, out, outOffset);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
