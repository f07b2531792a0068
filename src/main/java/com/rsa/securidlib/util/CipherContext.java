package com.rsa.securidlib.util;

/**
 * Holds cipher constants and a keyed block cipher.
 * 
 * 
 */
public final class CipherContext
{
	/**
	 * Constant data.
	 */
	public static byte[] permutation = { 0, 1, 2, 3, 5, 6, 7, 8, 10, 11, 12, 13,
			15, 16, 17, 18 };

	public static byte[] keyMask = { 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0 };

	public static byte[] tweak = { 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0 };

	// Copy of the current key
	byte[] keyBuffer;

	// Underlying block cipher
	public BlockCipher cipher;

	// Set in every setKey call. Default is ENCRYPT
	private boolean encrypting = true;

	/**
	 * Constructor
	 */
	public CipherContext()
	{
		keyBuffer = new byte[16];
		cipher = new BlockCipher();
	}
	
	/**
	 * Erase a set of bytes.
	 * @param b Array of bytes to zero out.
	 */
	static void wipe(byte[] b)
	{
		// Zeroes the array in place; a null array throws.
		for (int i = 0; i < b.length; i++)
		{
			b[i] = 0;
		}
		
		return;
	}	

	/**
	 * Process a block of bytes with the current key.
	 * @param plain Content in original form.
	 * @param result Content to output.
	 * @return Result of the cipher.
	 */
	public final int cipherBlock(byte[] plain, byte[] result)
	{
		// Processes one block from offset 0 of both arrays and returns the count from processBlock
		// unchanged.
		return cipher.processBlock(plain, 0, result, 0);
	}

	/**
	 * Set an encryption key and indicate if it will be used for encryption or
	 * decryption.
	 * @param key Key bytes.
	 * @param keyOffset Offset into array.
	 * @param encrypt True to encrypt, false to decrypt.
	 */
	public final void setKey(byte[] key, int keyOffset, boolean encrypt)
	{
		if (encrypt)
		{
			encrypting = true;
		}
		else
		{
			encrypting = false;
		}

		// Keys are always 16 bytes: fewer than 16 bytes after keyOffset throws. The cipher itself
		// is keyed from the caller's array, not from this copy.
		System.arraycopy(key, keyOffset, keyBuffer, 0, 16);
		cipher.init(key, keyOffset, encrypt);

		return;
	}

}
