/*
 * Converts BigInteger values to unsigned bytes for token attributes.
 */
package com.rsa.cryptoj.pkcs11;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * BigInteger helpers.
 */
final class BigIntegerUtil {

    private BigIntegerUtil() {
    }

    /**
     * The unsigned big-endian bytes of a non-negative value, without the sign byte BigInteger adds
     * when the top bit is set.
     */
    static byte[] toBytes(BigInteger value) {
        byte[] bytes = value.toByteArray();
        // Example: 255 gives {0x00, 0xFF} and returns {0xFF}; zero gives {0x00} and is kept
        // because its length is one.
        if (bytes.length > 1 && bytes[0] == 0) {
            return Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        return bytes;
    }
}
