/*
 * Serializes a token key reference into a length-prefixed byte string.
 */
package com.rsa.cryptoj.pkcs11;

import com.rsa.jsafe.provider.PKCS11Key;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Encodes references to keys kept on a token.
 */
final class KeyEncoder {

    private KeyEncoder() {
    }

    /**
     * The algorithm name (null: the key's own), the token's manufacturer id and the key id, each
     * preceded by its length as four bytes.
     */
    static byte[] encode(String algorithm, PKCS11Key key) {
        byte[][] parts = {
            (algorithm != null ? algorithm : key.getAlgorithm()).getBytes(StandardCharsets.UTF_8),
            key.getManufacturerId(),
            key.getKeyId()
        };
        // The 12 covers the three four-byte lengths; for "RSA", a 4-byte manufacturer id and a
        // 2-byte key id the buffer is 12 + 3 + 4 + 2 = 21 bytes.
        ByteBuffer out = ByteBuffer.allocate(12 + parts[0].length + parts[1].length + parts[2].length);
        for (byte[] part : parts) {
            // ByteBuffer writes each length big-endian before its bytes, so a decoder reads length
            // then content three times.
            out.putInt(part.length).put(part);
        }
        return out.array();
    }
}
