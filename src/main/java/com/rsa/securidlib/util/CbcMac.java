/*
 * Chains AES over prepared blocks: each block is XORed into the running value, which is then
 * encrypted, and the last result is the MAC. The key is set on the given context at every compute.
 */
package com.rsa.securidlib.util;

import java.util.Vector;

/**
 * CBC-MAC over 16-byte blocks with an AES CipherContext.
 */
public final class CbcMac {

	private final CipherContext context;

	private final byte[] iv;

	/**
	 * @param context the cipher context to key and run
	 * @param hexIv the initial chaining value in hexadecimal; null for zeros
	 */
	public CbcMac(CipherContext context, String hexIv) {
		this.context = context;
		this.iv = (hexIv == null) ? new byte[16] : HexCodec.parseHex(hexIv, 16, 0);
	}

	/**
	 * @param blocks the message as byte[16] blocks, already padded
	 * @param key the 16-byte MAC key
	 * @return the last cipher block (16 bytes)
	 */
	public final byte[] compute(Vector blocks, byte[] key) {
		context.setKey(key, 0, true);
		// Cloned so repeated calls start from the same IV; with no blocks the IV copy itself is
		// returned.
		byte[] chain = iv.clone();
		byte[] in = new byte[16];
		for (int i = 0; i < blocks.size(); i++) {
			byte[] block = (byte[]) blocks.elementAt(i);
			for (int j = 0; j < 16; j++) {
				in[j] = (byte) (chain[j] ^ block[j]);
			}
			context.cipherBlock(in, chain);
		}
		CipherContext.wipe(in);
		return chain;
	}
}
