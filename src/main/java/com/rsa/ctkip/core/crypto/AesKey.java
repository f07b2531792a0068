/*
 * Wraps raw bytes as an AES secret key for MacEngine.
 */
package com.rsa.ctkip.core.crypto;

import javax.crypto.spec.SecretKeySpec;

/**
 * An AES key given as raw bytes, used as the key of the CT-KIP PRF.
 */
public final class AesKey
{
	SecretKeySpec	key;

	public final void setKey(final byte[] bytes)
	{
		key = new SecretKeySpec(bytes, "AES");
	}
}
