package com.rsa.securidlib.util;

import java.util.Arrays;
import java.util.Hashtable;

/***
 * Hexadecimal manipulation utilities.
 */
public final class HexCodec {
	/**
	 * Constant data.
	 */
	private static final char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	private static final byte[] HEX_BYTES = { (byte) '0', (byte) '1',
			(byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6',
			(byte) '7', (byte) '8', (byte) '9', (byte) 'A', (byte) 'B',
			(byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F' };
	private static final String[] HEX_STRINGS = { "0", "1", "2", "3", "4", "5",
			"6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };
	/**
	 * Maps every two-character lowercase hex string, "00" to "ff", to its byte; filled once by the
	 * static block.
	 */
	private static Hashtable<String, Byte> BYTE_BY_HEX = new Hashtable<String, Byte>();

	/**
	 * Get the value of a nibble in a byte array.
	 * 
	 * @param baSrc
	 *            Byte array to access.
	 * @param iIndex
	 *            Index to nibble.
	 * @return Value of the nibble (0 to 15).
	 */
	public static final int nibbleAt(byte[] baSrc, int iIndex) {
		// Even indexes select the high nibble, odd ones the low nibble. For example, index 3 of
		// {0x12, 0x34} is 4.
		int iNibble = 0;
		int iValue = baSrc[iIndex / 2];

		if ((iIndex & 0x01) == 1) {
			iNibble = iValue;
		} else {
			iNibble = iValue >>> 4;
		}

		return iNibble & 0x0F;
	}

	/**
	 * Return a hexadecimal string containing values that represent specified
	 * bytes in a byte array.
	 * 
	 * @param src
	 *            Byte array to access.
	 * @param iOffset
	 *            Index of the first nibble to copy.
	 * @param iNibbleCount
	 *            Number of nibbles to copy.
	 * @return Hexadecimal string of the nibbles.
	 */
	public static final String toHex(byte[] src, int iOffset, int iNibbleCount) {
		// Output uses uppercase digits and may start or end mid-byte. For example, offset 1 and
		// count 2 over {0x12, 0x34} give "23".
		StringBuffer buf = new StringBuffer();

		for (int i = 0; i < iNibbleCount; i++) {
			int nibble = nibbleAt(src, i + iOffset);
			buf.append(HEX_DIGITS[nibble]);
		}

		return buf.toString();
	}

	// Sets iFillCount bytes, starting at iFillStartIndex, to the low
	// byte of value
	public static final void fill(byte[] dest, int iFillStartIndex, int value, int iFillCount) {
		// Writes indexes start through start+count-1; indexes outside the array throw
		// ArrayIndexOutOfBoundsException.
		for (int i = iFillStartIndex; i < iFillStartIndex + iFillCount; i++) {
			dest[i] = (byte) (value & 0xFF);
		}
		return;
	}

	/**
	 * 
	 * @param sInput
	 *            String to decode into a byte array.
	 * @param iSizeOfOutputByteArray
	 *            Size of the byte array to output.
	 * @param iStartAtEnd
	 *            1 to align decoding to the end of the string, 0 to align it
	 *            to the start.
	 * @return Decoded bytes.
	 */
	public static byte[] parseHex(String sInput, int iSizeOfOutputByteArray,
			int iStartAtEnd) {
		return parseHexPadded(sInput, iSizeOfOutputByteArray, iStartAtEnd, 0);
	}

	/**
	 * 
	 * @param sInput
	 *            String to decode into a byte array.
	 * @param iSizeOfOutputByteArray
	 *            Size of the byte array to output.
	 * @param iStartAtEnd
	 *            1 to align decoding to the end of the string, 0 to align it
	 *            to the start.
	 * @param iPadCharacter
	 *            Nibble to fill with if width of input is less than output
	 *            size (taken modulo 16).
	 * @return Decoded bytes.
	 * @throws RuntimeException
	 *             If the input is invalid.
	 */
	public static byte[] parseHexPadded(String sInput,
			int iSizeOfOutputByteArray, int iStartAtEnd, int iPadCharacter)
			throws RuntimeException {

		// Output sizes below 2 are rejected along with empty input.
		if (sInput == null || sInput.length() == 0
				|| (iSizeOfOutputByteArray <= 1) || iPadCharacter < 0
				|| (iStartAtEnd != 0 && iStartAtEnd != 1)) {

			throw new RuntimeException("invalid input data");
		}

		// output buffer to store the decoded string/input
		int iOutIndex = 0;
		int iLastOutIndex = iSizeOfOutputByteArray - 1;
		byte[] baOut = new byte[iSizeOfOutputByteArray];
		int iInputLength = sInput.length();

		int iStart = 0;
		int iLastStart = iInputLength - 2; // always step by 2, so we could skip
											// past our end point unless we make
											// it a little smaller

		// Set our output array nibble value to the padding value
		int iPadNibble = iPadCharacter % 0x10;
		// Fill the byte array with our nibble repeated twice, which will be the
		// same input/output value.
		Arrays.fill(baOut, (byte) (iPadNibble | iPadNibble << 4));

		// With pad 0, "ABC" becomes "ABC0" when aligned to the start and "0ABC" when aligned to
		// the end.
		if (iInputLength % 2 != 0) // if input is odd length, add the pad
									// nibble to make it even
		{
			if (iStartAtEnd == 0) // starting at start of input
				sInput = sInput + HEX_STRINGS[iPadNibble];
			else
				// start at end of input
				sInput = HEX_STRINGS[iPadNibble] + sInput;

			iInputLength = sInput.length();
			iLastStart = iInputLength - 2;
		}

		if (iSizeOfOutputByteArray == iInputLength / 2) {
			// No adjustment necessary; our input/output match.
		} else {
			// Bytes the input does not reach keep the pad value. For example, "0ABC" into 4 bytes
			// aligned to the end gives {00, 00, 0A, BC}.
			if (iSizeOfOutputByteArray > iInputLength / 2) // output byte array
															// is longer than
															// the input
			{
				// Starting at start of input: only fill as many bytes as
				// the input provides.
				if (iStartAtEnd == 0) {
					iStart = 0;
					// just adjust how many iterations through the loop
					iLastOutIndex = (iInputLength / 2) - 1;
				} else {
					// starting at end of array so adjust ends by difference
					iOutIndex = iSizeOfOutputByteArray - (iInputLength / 2);
					iStart = 0;
				}
			} else {
				// if the output byte array is shorter than the input,
				// decode only part of the input
				if (iStartAtEnd == 0) {
					// Surplus input is skipped. For example, "112233" into 2 bytes gives {11, 22}
					// aligned to the start and {22, 33} aligned to the end.
					iLastStart = iSizeOfOutputByteArray * 2 - 2;
				} else {
					iStart = iInputLength - iSizeOfOutputByteArray * 2;
				}
			}
		}

		// decode each pair of hex characters into a byte
		String sLower = sInput.toLowerCase();
		for (; iOutIndex <= iLastOutIndex; iOutIndex++, iStart = iStart + 2) {
			// get the substring representing the hex value (2 characters)
			String sInstance = sLower.substring(iStart, iStart + 2);
			// Keys are lowercase, hence the lowercased input. Pairs that are not hex digits decode
			// to 0 instead of failing.
			Byte foundByte = BYTE_BY_HEX.get(sInstance);
			baOut[iOutIndex] = (foundByte != null) ? foundByte.byteValue()
					: (byte) 0;

			// Stops once the last pair inside the chosen input window has been read, even if
			// output bytes remain.
			if (iStart + 2 > iLastStart) // if the next start is past the last
											// valid input, exit
				break;
		}

		return baOut;
	}

	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Set the value of a nibble in a byte array.
	 * 
	 * @param baSrc
	 *            Byte array to set the nibble value in.
	 * @param iIndex
	 *            Index to nibble to set the value of.
	 * @param iNibble
	 *            Nibble value to set.
	 */
	public static final void setNibble(byte[] baSrc, int iIndex, int iNibble) {
		// Uses the same indexing as nibbleAt and keeps the other half of the byte. For example,
		// setting index 0 of 0x34 to 0xA gives 0xA4.
		int iByteIndex = iIndex / 2;
		byte oldByte = baSrc[iByteIndex];
		int mask;

		if ((iIndex & 0x01) == 1) {
			mask = 0xF0;
			iNibble = iNibble & 0x0F;
		} else {
			mask = 0x0F;
			iNibble = (iNibble << 4) & 0x0F0;
		}

		byte newByte = (byte) ((oldByte & mask) | (iNibble & ~mask));
		baSrc[iByteIndex] = newByte;

		return;
	}

	static {
		// Runs after BYTE_BY_HEX is created, since static initializers run in textual order. Keys
		// are zero-padded so substrings like "0a" match.
		for (int i = 0; i < 256; i++) {
			Byte bt = new Byte((byte) i);
			String key = Integer.toHexString(i);

			if (i < 16) {
				key = "0" + key;
			}

			BYTE_BY_HEX.put(key.toLowerCase(), bt);
		}
	}
}
