package com.rsa.crypto.core;

/**
 * A cryptographic primitive of the platform failed.
 */
public class CryptoException2 extends Exception
{
	public CryptoException2(final String message)
	{
		super(message);
	}
}
