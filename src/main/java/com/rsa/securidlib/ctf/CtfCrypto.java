/*
 * Static helpers for the long CTF form, keeping no state. normalize strips text down to the
 * URL-safe Base64 alphabet, decode turns it into bytes and verifies the trailing checksum,
 * computeHash ties data to a device ID, and deriveKey stretches a secret into a 256-bit key with
 * PBKDF2. Text holding spaces or line breaks fails decode unless it passes through normalize
 * first.
 */
package com.rsa.securidlib.ctf;

import com.rsa.securidlib.crypto.MessageHasher;
import com.rsa.securidlib.ctf.exceptions.CtfTypoChecksumException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.exceptions.DecryptFailException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Text, hash and key helpers of the long form, which is URL-safe Base64 without padding.
 */
final class CtfCrypto implements CtfConstants {
    /**
     * PBKDF2 iteration count; changing it yields different keys, so existing long-form strings
     * would no longer decrypt.
     */
    private static final int ITERATIONS = 10000;

    private CtfCrypto() {
    }

    /**
     * Keeps only the characters of the URL-safe Base64 alphabet.
     */
    static String normalize(String text) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Anything else, such as spaces, line breaks or '=' padding, is dropped; an input of
            // only such characters gives an empty string.
            if (((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z'))
                    || ((c >= '0') && (c <= '9')) || (c == '-') || (c == '_')) {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Decodes the text, checks its length against the layout and its checksum: field 19 holds
     * the first bytes of the hash of all bytes before it.
     */
    static byte[] decode(String text)
            throws InvalidCtfFormatException, CtfTypoChecksumException, UnsupportedEncodingException {
        byte[] data;
        try {
            // The URL decoder throws IllegalArgumentException on characters outside its alphabet,
            // which becomes a format error here.
            data = Base64.getUrlDecoder().decode(text.getBytes("US-ASCII"));
        } catch (IllegalArgumentException e) {
            throw new InvalidCtfFormatException();
        }
        int end = CtfLayout.offsetOf(19);
        // The length must be exactly the offset of field 19 plus its four checksum bytes; any
        // shorter or longer input is refused before hashing.
        if (data.length != end + FIELD_SIZES[19]) {
            throw new InvalidCtfFormatException();
        }
        // Only the bytes before the checksum are hashed, so the checksum never covers itself.
        byte[] hash = new MessageHasher().hash(Arrays.copyOf(data, end));
        for (int i = 0; i < FIELD_SIZES[19]; i++) {
            if (data[end + i] != hash[i]) {
                // A mismatch in any of the four leading hash bytes is reported as a typo, a
                // subtype of the format error, so callers can tell a mistyped string from a
                // malformed one.
                throw new CtfTypoChecksumException();
            }
        }
        return data;
    }

    /**
     * The hash of data followed by the device ID bytes.
     */
    static byte[] computeHash(byte[] data, byte[] deviceIdBytes) {
        // The device ID bytes follow the data, so the same data with another ID gives an unrelated
        // hash.
        byte[] input = new byte[data.length + deviceIdBytes.length];
        System.arraycopy(data, 0, input, 0, data.length);
        System.arraycopy(deviceIdBytes, 0, input, data.length, deviceIdBytes.length);
        return new MessageHasher().hash(input);
    }

    /**
     * A 256-bit key by PBKDF2-HMAC-SHA256 over the secret followed by keyInput (each byte one
     * character), salted with label followed by keyContext.
     */
    static byte[] deriveKey(byte[] label, byte[] secret, byte[] keyInput, byte[] keyContext)
            throws DecryptFailException {
        char[] password = new char[secret.length + keyInput.length];
        for (int i = 0; i < secret.length; i++) {
            // Masking with 0xFF keeps each char in 0 to 255; a byte such as -1 cast straight to
            // char would become 0xFFFF.
            password[i] = (char) (secret[i] & 0xFF);
        }
        for (int i = 0; i < keyInput.length; i++) {
            password[secret.length + i] = (char) (keyInput[i] & 0xFF);
        }
        byte[] salt = new byte[label.length + keyContext.length];
        System.arraycopy(label, 0, salt, 0, label.length);
        System.arraycopy(keyContext, 0, salt, label.length, keyContext.length);
        // The 256 is the key length in bits, so getEncoded returns 32 bytes.
        PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            // Any provider or key-spec failure surfaces as DecryptFailException, without the
            // cause.
            throw new DecryptFailException();
        } finally {
            // Both the spec's password copy and the local array are wiped whether derivation
            // succeeds or fails; the caller's secret and keyInput arrays are left untouched.
            spec.clearPassword();
            Arrays.fill(password, '\0');
        }
    }

    static byte[] toBytes(String deviceId) {
        // UTF-8, so an ID with non-ASCII characters gives more bytes than characters.
        return deviceId.getBytes(StandardCharsets.UTF_8);
    }
}
