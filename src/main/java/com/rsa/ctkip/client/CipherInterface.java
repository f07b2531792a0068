package com.rsa.ctkip.client;

import com.rsa.crypto.keys.KeyMaterial;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

/**
 * The cryptographic provider of the CT-KIP client: random nonces and the encryption of the
 * client nonce under the server's RSA public key.
 */
public interface CipherInterface
{
	/**
	 * @return whether the provider can be used.
	 */
	boolean isReady();

	/**
	 * Fills the buffer with random bytes.
	 */
	void feed(byte[] buffer) throws EncryptFailException, CryptoInitializationException;

	/**
	 * Encrypts data under the RSA public key given by its modulus and exponent.
	 */
	byte[] crypt(byte[] data, KeyMaterial modulus, KeyMaterial exponent) throws InvalidParameterException;
}
