/*
 * Computes AES-CMAC over buffered input. init builds the AES-ECB encryptor from the AesKey and
 * clears the buffer; update appends bytes; doFinal MACs the whole buffer and clears it, so another
 * message can follow without a new init. init must run before the first doFinal, since aes is set
 * only there.
 */
package com.rsa.ctkip.core.crypto;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * AES-CMAC (OMAC1) under an {@link AesKey}: the block function of the CT-KIP PRF. The input is
 * collected by update and the 16-byte MAC is computed by doFinal.
 */
public final class MacEngine
{
	private final AesKey				aesKey;

	private Cipher						aes;

	private final ByteArrayOutputStream	input	= new ByteArrayOutputStream();

	public MacEngine(final AesKey key)
	{
		aesKey = key;
	}

	public final void init()
	{
		try
		{
			aes = Cipher.getInstance("AES/ECB/NoPadding");
			aes.init(Cipher.ENCRYPT_MODE, aesKey.key);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
		input.reset();
	}

	public final void update(final byte[] data, final int length)
	{
		input.write(data, 0, length);
	}

	public final byte[] doFinal()
	{
		byte[] msg = input.toByteArray();
		input.reset();
		try
		{
			// Subkeys K1 and K2 are derived from L = AES(0)
			byte[] k1 = doubled(aes.doFinal(new byte[16]));
			byte[] k2 = doubled(k1);
			// Example: 20 bytes give 2 blocks, incomplete, so the last 4 bytes are padded with
			// 0x80 and masked with k2; 32 bytes give 2 complete blocks masked with k1; empty input
			// gives one block of 0x80 and k2.
			int blocks = Math.max(1, (msg.length + 15) / 16);
			boolean complete = msg.length > 0 && msg.length % 16 == 0;
			byte[] last = new byte[16];
			int off = (blocks - 1) * 16;
			// With empty input this copies nothing and off stays 0.
			System.arraycopy(msg, off, last, 0, msg.length - off);
			if (!complete)
			{
				last[msg.length - off] = (byte) 0x80;
			}
			byte[] sub = complete ? k1 : k2;
			byte[] x = new byte[16];
			for (int b = 0; b < blocks; b++)
			{
				for (int i = 0; i < 16; i++)
				{
					// CBC chaining from a zero block: whole blocks are XORed in directly, only the
					// final block is XORed with last masked by the subkey.
					x[i] ^= (b == blocks - 1) ? (byte) (last[i] ^ sub[i]) : msg[b * 16 + i];
				}
				x = aes.doFinal(x);
			}
			return x;
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	// Multiplication by x in GF(2^128)
	private static byte[] doubled(final byte[] in)
	{
		byte[] out = new byte[16];
		for (int i = 0; i < 16; i++)
		{
			// Shifts the 128-bit value left one bit, carrying each byte's top bit into the byte
			// before it.
			out[i] = (byte) ((in[i] << 1) | (i < 15 ? (in[i + 1] & 0xff) >>> 7 : 0));
		}
		if ((in[0] & 0x80) != 0)
		{
			// When the bit shifted out was set the result is reduced: 0x80 followed by zeros
			// becomes zeros ending in 0x87.
			out[15] ^= (byte) 0x87;
		}
		return out;
	}
}
