/*
 * Holds the inputs of an algorithm-1 tokencode as public fields and fed values, and renders the
 * code of an interval on demand. feedBytes folds seed bytes into a 16-byte key and forces render
 * to rekey the cipher. The time comes from a fed TimeUtils, so feedObject, serial and serialBytes
 * must be supplied before render. render records the index it rendered in mark.
 */
package com.rsa.securidlib.util;

import com.rsa.securidlib.crypto.SecretData;

/**
 * Time-based tokencode of an algorithm-1 token, in two AES-128 passes:
 * <ol>
 * <li>Flag.FIRST: the seed encrypts the time block, the BCD start of the interval (UTC, 7 bytes),
 * the interval in seconds (3), the counter (4), the fed int (1) and the flag code (1). The result
 * is the key of the interval.</li>
 * <li>Flag.SECOND: that key encrypts the token block, the serial bytes (4), the digit count (1),
 * the mode code (1), the first 9 characters of the serial (zero-filled) and the flag code (1).</li>
 * </ol>
 * The first 15 hex digits of the output, modulo 10^digits, give the tokencode, zero-filled to
 * digits.
 */
public class Digest {

	private static final Mode[] MODES = { Mode.KIND_ZERO, Mode.KIND_ONE, Mode.KIND_TWO, Mode.KIND_THREE };

	/** Number of digits rendered, 4 to 8. */
	public int digits;

	/** Interval in seconds. */
	public int interval;

	/** Secret the caller keeps with the digest (the PIN for the type rules); not part of the code. */
	public SecretData pin;

	/** Event counter, 0 for time-based codes. */
	public int counter;

	/** Must be set before render. */
	public boolean ready;

	/** Serial number of the token. */
	public String serial;

	/** Last 8 digits of the serial, packed. */
	public byte[] serialBytes;

	/** Index of the last code rendered, -1 before any. */
	public int mark = -1;

	/** True while the cipher is keyed with the fed seed bytes. */
	boolean keyed;

	/** Number of seed bytes fed. */
	int count;

	private Mode mode = Mode.KIND_ZERO;

	private TimeUtils time;

	private int fedInt;

	// fed seed bytes, folded by XOR into 16
	private final byte[] key = new byte[16];

	private final CipherContext cipher = new CipherContext();

	public final void setMode(int m) {
		// Only 0 to 3 are valid; any other value throws ArrayIndexOutOfBoundsException.
		mode = MODES[m];
	}

	public void feedObject(TimeUtils o) {
		time = o;
	}

	public final void feedInt(int i) {
		fedInt = i;
	}

	public void feedBytes(byte[] b) {
		for (int i = 0; i < b.length; i++) {
			// Bytes past 16 XOR back onto the start: feeding 20 bytes folds bytes 16..19 into
			// key[0..3], and a later call continues from position count.
			key[(count + i) % 16] ^= b[i];
		}
		count += b.length;
		keyed = false;
	}

	/**
	 * @param index 0 for the code of the current interval, 1 for the next one
	 * @return the tokencode, digits long
	 */
	public String render(int index) {
		if (!ready) {
			throw new IllegalStateException("digest not ready");
		}
		// Rekeying happens only after new seed bytes, so repeated renders reuse the keyed context.
		if (!keyed) {
			cipher.setKey(key, 0, true);
			keyed = true;
		}
		byte[] block = new byte[16];
		byte[] intervalKey = new byte[16];
		byte[] out = new byte[16];

		System.arraycopy(BcdCodec.toBcdTimestamp(time.getIntervalStart(index), TimeUtils.TIME_ZONE), 0, block, 0, 7);
		block[7] = (byte) (interval >>> 16);
		block[8] = (byte) (interval >>> 8);
		block[9] = (byte) interval;
		// Counter in big-endian bytes 10..13; 0 for time-based codes.
		for (int i = 0; i < 4; i++) {
			block[10 + i] = (byte) (counter >>> (24 - 8 * i));
		}
		block[14] = (byte) fedInt;
		block[15] = (byte) Flag.FIRST.code;
		cipher.cipherBlock(block, intervalKey);

		CipherContext second = new CipherContext();
		second.setKey(intervalKey, 0, true);
		// Zeroes the block for reuse; otherwise a serial under 9 characters would leave time-block
		// bytes in the gap before the flag.
		HexCodec.fill(block, 0, 0, 16);
		System.arraycopy(serialBytes, 0, block, 0, 4);
		block[4] = (byte) digits;
		block[5] = (byte) mode.code;
		byte[] serialChars = serial.getBytes();
		System.arraycopy(serialChars, 0, block, 6, Math.min(9, serialChars.length));
		block[15] = (byte) Flag.SECOND.code;
		second.cipherBlock(block, out);
		// The interval key and the second context's key buffer are both wiped once the output
		// exists.
		CipherContext.wipe(intervalKey);
		CipherContext.wipe(second.keyBuffer);

		String code = decimal(out, digits);
		CipherContext.wipe(out);
		mark = index;
		return code;
	}

	/**
	 * @return the first 15 hex digits of out modulo 10^digits, zero-filled to digits
	 */
	static String decimal(byte[] out, int digits) {
		// 15 hex digits stay below 16^15 = 2^60, so parseLong fits a long, and digits up to 8 keep
		// the power of ten exact. Example: value 123 with 6 digits gives "000123".
		long value = Long.parseLong(HexCodec.toHex(out, 0, 15), 16) % (long) Math.pow(10, digits);
		String code = Long.toString(value);
		while (code.length() < digits) {
			code = "0" + code;
		}
		return code;
	}
}
