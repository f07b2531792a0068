package com.rsa.ctkip.core.crypto;

import java.util.Base64;

/**
 * Base64 of the CT-KIP messages. Decoding skips line breaks and other characters outside the
 * alphabet.
 */
public final class Base64Codec
{
	private Base64Codec()
	{
	}

	public static String encode(final byte[] data)
	{
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(final String text)
	{
		return Base64.getMimeDecoder().decode(text);
	}
}
