/*
 * Builds an RSA public key from raw modulus and exponent bytes and encrypts one block with the
 * platform cipher; crypt is static, so the singleton carries no state.
 */
package com.rsa.crypto;

import com.rsa.crypto.keys.KeyMaterial;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption under a public key given as modulus and exponent, with the platform's RSA.
 */
public final class Crypto
{
	private static final Crypto	instance	= new Crypto();

	private Crypto()
	{
	}

	public static Crypto getInstance()
	{
		return instance;
	}

	/**
	 * Encrypts data with RSA and PKCS#1 v1.5 padding, the padding bytes drawn from random.
	 */
	public static byte[] crypt(final byte[] data, final KeyMaterial modulus, final KeyMaterial exponent,
		final SecureRandom random) throws InvalidParameterException
	{
		try
		{
			// BigInteger(1, ...) reads the bytes as unsigned, so a leading 0xC3 counts as 195, not
			// negative; KeyMaterial.type is not consulted.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
				new RSAPublicKeySpec(new BigInteger(1, modulus.data), new BigInteger(1, exponent.data)));
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.ENCRYPT_MODE, key, random);
			return rsa.doFinal(data);
		}
		catch (GeneralSecurityException e)
		{
			// Every JCA failure, including data longer than the modulus length minus 11 bytes (245
			// for a 256-byte modulus), becomes InvalidParameterException without its cause.
			throw new InvalidParameterException();
		}
	}
}
