/*
 * Static bit helpers for the 81-character CTF form: octal digit text becomes a BitArray of three
 * bits per digit, a 15-bit hash prefix is compared, and ints are widened unsigned.
 */
package com.rsa.securidlib.ctf;

import com.rsa.securidlib.crypto.BitArray;
import com.rsa.securidlib.crypto.MessageHasher;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;

/**
 * Bit helpers of the 81-character form.
 */
final class CtfCodec {
    private CtfCodec() {
    }

    /**
     * Each digit '0' to '7' gives 3 bits, most significant first; any other character is refused.
     */
    static BitArray toBitVector(byte[] digits) throws InvalidCtfFormatException {
        // Three bits per digit, so n digits give exactly 3n bits.
        BitArray vector = new BitArray(digits.length * 3);
        for (int i = 0; i < digits.length; i++) {
            int value = digits[i] - '0';
            if ((value < 0) || (value > 7)) {
                throw new InvalidCtfFormatException();
            }
            for (int b = 0; b < 3; b++) {
                // Example: digit '5' is binary 101, so bits i*3, i*3+1 and i*3+2 become true,
                // false, true.
                vector.bits[i * 3 + b] = ((value >> (2 - b)) & 1) != 0;
            }
        }
        return vector;
    }

    /**
     * True when the first 15 bits of the hash of data equal the 15 bits packed in check.
     */
    static boolean matches(byte[] data, byte[] check) {
        byte[] hash = new MessageHasher().hash(data);
        // Masking with 0xFE drops the low bit of the second byte, leaving 8 + 7 = 15 compared
        // bits; check needs at least two bytes.
        return (hash[0] == check[0]) && ((hash[1] & 0xFE) == (check[1] & 0xFE));
    }

    static long toLong(int value) {
        // Example: -1 becomes 4294967295 instead of staying negative.
        return value & 0xFFFFFFFFL;
    }
}
