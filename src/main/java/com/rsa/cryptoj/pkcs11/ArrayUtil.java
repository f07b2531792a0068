/*
 * Null-tolerant array copying, so callers need no null check.
 */
package com.rsa.cryptoj.pkcs11;

/**
 * Array helpers.
 */
final class ArrayUtil {

    private ArrayUtil() {
    }

    /**
     * A copy of data, or null for null.
     */
    static byte[] copy(byte[] data) {
        return data == null ? null : data.clone();
    }
}
