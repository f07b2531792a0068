package com.rsa.ctkip.core.crypto;

import com.rsa.securidlib.android.util.Base64Util;

/**
 * Base64 of the CT-KIP messages, through the library's Base64Util.
 */
public final class Base64Codec
{
	private Base64Codec()
	{
	}

	public static String encode(final byte[] data)
	{
		return Base64Util.encode(data);
	}

	public static byte[] decode(final String text)
	{
		return Base64Util.decode(text);
	}
}
