package com.rsa.securidlib.crypto;

/**
 * Fixed-size array of bits, all false after construction; bits is public and written directly by
 * callers.
 */
public final class BitArray {
	private int size;

	public boolean[] bits;

	private boolean dirty = false;

	public BitArray() {
		size = 128;
		bits = new boolean[size];
		clearBits();
	}

	public BitArray(int pSize) {
		size = pSize;
		bits = new boolean[size];

		clearBits();
	}

	private void clearBits() {
		for (int i = 0; i < size; i++)
			bits[i] = false;
	}

	/**
	 * Packs length bits from start, most significant first. For example, 10 bits give 2 bytes, the
	 * second holding 2 bits at its top. Packing stops at the end of the array, leaving later bytes
	 * zero.
	 */
	public final byte[] packBits(int start, int length) {
		// round up to whole bytes
		int bytesUsed = length / 8;

		if (length % 8 > 0)
			bytesUsed++;

		byte[] b = new byte[bytesUsed];
		int i = start; // index of where we are in the array of bits
		int j = 0; // index of where we are in the array of bytes
		int lnth = length; // decrementing counter for length
		int bitMask = 128; // flag for bit we're working on

		while (lnth > 0 && i < size) {
			if (bitMask == 0) {
				j++;
				bitMask = 128;
			}
			if (bits[i++] == true)
				b[j] += (byte) bitMask;
			bitMask = bitMask / 2;
			lnth--;
		}

		return b;
	}

	@Override
	public final String toString() {
		int i;
		String outString = size + ": ";

		for (i = 0; i < size; i++) {
			if ((i % 4) == 0)
				outString += " ";
			outString += bits[i] ? "1" : "0";
		}

		return outString;
	}
}
