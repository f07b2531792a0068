package com.rsa.securidlib.util;

/**
 * Class meant to always represent a flag, 1st or 2nd.
 *
 */
final class Flag
{
	/**
	 * Only these two instances can exist, since the constructor is private.
	 */
	public static final Flag FIRST = new Flag(1);

	public static final Flag SECOND = new Flag(2);

	int code;

	private Flag(int c)
	{
		code = c;
	}
}
