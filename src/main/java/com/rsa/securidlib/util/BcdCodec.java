package com.rsa.securidlib.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

/***
 * Binary coded decimal manipulation utilities.
 */
final class BcdCodec {
	/**
	 * Constant data.
	 */
	private static HashMap BYTE_BY_DIGIT = new HashMap();
	private static String[] DIGITS = { "0", "1", "2", "3", "4", "5", "6", "7",
			"8", "9" };

	/**
	 * Create a binary coded digit byte array.
	 * 
	 * @param sInputNumber
	 *            String containing digits to create a byte array from.
	 * @return Packed digits, two per byte.
	 */
	private static byte[] packDigits(String sInputNumber) {
		// Parsed only as a check: null, non-numeric or out-of-range input throws
		// NumberFormatException before any packing.
		long temp = Long.parseLong(sInputNumber); // check that it is a valid
													// number, throws
													// NumberFormatException if
													// not

		if (BYTE_BY_DIGIT.size() == 0) {
			for (int i = 0; i < DIGITS.length; i++) {
				Byte bi = new Byte((byte) i);
				BYTE_BY_DIGIT.put(DIGITS[i], bi);
			}
		}

		Vector<Byte> v = new Vector<Byte>();

		if (sInputNumber != null && sInputNumber.length() > 0) {
			int len = sInputNumber.length();

			for (int i = 0; i < len; i++) {
				String ch = null;

				if (i < (len - 1)) {
					ch = sInputNumber.substring(i, i + 1);
				} else {
					ch = sInputNumber.substring(i);
				}

				Byte foundByte = (Byte) BYTE_BY_DIGIT.get(ch);
				v.add(foundByte);
			}
		}

		// if there is an odd number of digits, pad with a leading zero to
		// align
		if (v.size() % 2 > 0) {
			// An odd digit count is padded with a leading zero, so "123" packs as 0x01, 0x23.
			v.insertElementAt((Byte) BYTE_BY_DIGIT.get("0"), 0);
		}

		int bytesUsed = v.size() / 2; // already checked for odd so this is
										// always even
		byte[] byteOut = new byte[bytesUsed];

		for (int i = 0; i < bytesUsed; i++) {
			Byte upper = v.elementAt(i * 2);
			Byte lower = v.elementAt((i * 2) + 1);

			// Each byte holds two digits, high nibble first: 4 and 2 give 4*16+2 = 0x42.
			byteOut[i] = (byte) (upper.byteValue() * (byte) 16 + lower
					.byteValue());
		}

		return byteOut;
	}

	/**
	 * Create a time stamp based on an input date and time zone.
	 * 
	 * @param inputDate
	 *            Source date to derive time from.
	 * @param tz
	 *            Time zone used to format the date.
	 * @return Date as yyyyMMddHHmmss in binary coded decimal.
	 */
	public static byte[] toBcdTimestamp(Date inputDate, TimeZone tz) {
		// Always 14 digits, so the result is always 7 bytes.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setTimeZone(tz);

		return packDigits(format.format(inputDate));
	}
}
