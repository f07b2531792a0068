/*
 * Pairs a type code with raw bytes; data is kept by reference, so later changes by the caller show
 * through.
 */
package com.rsa.crypto.keys;

/**
 * Key material given as bytes, e.g. the modulus or the exponent of an RSA public key.
 */
public final class KeyMaterial
{
	/** Kind of the material; 1 is an unsigned big-endian integer. */
	public final int	type;

	public final byte[]	data;

	public KeyMaterial(final int type, final byte[] data)
	{
		this.type = type;
		this.data = data;
	}
}
