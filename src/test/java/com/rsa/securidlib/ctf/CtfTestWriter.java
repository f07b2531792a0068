/*
 * Builds CTF import URLs for tests from a seed and a password, optionally bound to a device.
 * shortUrl packs an encrypted seed block, flags, a day count and two 15-bit hash checks into 189
 * bits. It writes those bits as octal digits after the serial and then appends a checksum. longUrl
 * AES-encrypts a binary payload under a key from CtfCrypto and Base64url-encodes it with a 4-byte
 * hash tail.
 */
package com.rsa.securidlib.ctf;

import com.rsa.securidlib.crypto.BitArray;
import com.rsa.securidlib.crypto.MessageHasher;
import com.rsa.securidlib.util.CipherContext;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes CTF URLs of both forms from a seed, a password and a device ID (null: unbound), as laid
 * out in CtfConstants and CtfParser.
 */
public final class CtfTestWriter {
    private static final MessageHasher HASH = new MessageHasher();

    /**
     * The 81-digit form: 6 digits, 30 s, PIN type 31; dies deathDays after 2000-01-01.
     */
    public static String shortUrl(String serial, byte[] seed, String password, String deviceId, int deathDays) {
        // Only uppercase letters and digits are kept, so dashes or spaces in an id change neither
        // the key nor the hash.
        String code = deviceId == null ? "" : deviceId.toUpperCase().replaceAll("[^A-Z0-9]", "");
        // Password, code and trailer must fit in 64 bytes, or put throws BufferOverflowException.
        // Only the written part is hashed into the key.
        ByteBuffer keyInput = ByteBuffer.allocate(64);
        keyInput.put(password.getBytes(StandardCharsets.UTF_8)).put(code.getBytes(StandardCharsets.US_ASCII)).put(CtfConstants.TRAILER_BYTES);
        CipherContext cipher = new CipherContext();
        cipher.setKey(HASH.hash(Arrays.copyOf(keyInput.array(), keyInput.position())), 0, true);
        byte[] block = new byte[16];
        // Encrypts one block, so only the first 16 seed bytes are used.
        cipher.cipher.processBlock(seed, 0, block, 0);

        BitArray bits = new BitArray(189);
        setBits(bits, 0, block, 128);
        bits.bits[130] = true;
        bits.bits[131] = deviceId != null;
        for (int i = 0; i < 14; i++) {
            // Days are written in 14 bits, most significant first. Higher bits are dropped, so
            // 16000 fits and 16384 wraps to 0.
            bits.bits[144 + i] = ((deathDays >> (13 - i)) & 1) != 0;
        }
        setBits(bits, 159, HASH.hash(seed), 15);
        if (deviceId != null) {
            setBits(bits, 174, HASH.hash(Arrays.copyOf(code.getBytes(StandardCharsets.US_ASCII), 40)), 15);
        }
        // Worked length: a 12-digit serial, "0" and 189 / 3 = 63 digits make 76, and the 15-bit
        // checksum adds 5 digits, giving 81.
        String text = serial + "0" + octal(bits);
        return url(text + octal(firstBits(HASH.hash(text.getBytes(StandardCharsets.US_ASCII)), 15)));
    }

    /**
     * The long form: 8 digits, 60 s, PIN type 31, algorithm 1; always bound to deviceId.
     */
    public static String longUrl(long serial, byte[] seed, String password, String deviceId, String label, long death)
            throws Exception {
        byte[] salt = Arrays.copyOf(HASH.hash(seed), 16);
        byte[] id = deviceId.getBytes(StandardCharsets.UTF_8);
        ByteBuffer payload = ByteBuffer.allocate(159);
        payload.put(Arrays.copyOf(label.getBytes(StandardCharsets.US_ASCII), 16)).put(seed)
                .put(new byte[] {1, 0, 8, 31, 60}).putLong(0).putLong(serial).putLong(death).put(new byte[] {0, 1});
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CtfCrypto.deriveKey(CtfConstants.KEY_LABEL,
                password.getBytes(StandardCharsets.UTF_8), id, salt), "AES"), new IvParameterSpec(salt));
        ByteBuffer data = ByteBuffer.allocate(CtfLayout.offsetOf(19) + 4);
        data.put((byte) 1).put(salt).put(CtfCrypto.computeHash(salt, id)).put(salt).put(aes.doFinal(payload.array()));
        // The last 4 bytes are a hash of everything written before them.
        data.put(Arrays.copyOf(HASH.hash(Arrays.copyOf(data.array(), data.position())), 4));
        return url(Base64.getUrlEncoder().withoutPadding().encodeToString(data.array()));
    }

    public static String url(String text) {
        return "ctf://import?data=" + text;
    }

    private static void setBits(BitArray bits, int at, byte[] from, int count) {
        for (int i = 0; i < count; i++) {
            // Bits are taken most significant first: i = 9 reads byte 1, bit 6.
            bits.bits[at + i] = ((from[i / 8] >> (7 - i % 8)) & 1) != 0;
        }
    }

    private static BitArray firstBits(byte[] from, int count) {
        BitArray bits = new BitArray(count);
        setBits(bits, 0, from, count);
        return bits;
    }

    private static String octal(BitArray bits) {
        StringBuilder text = new StringBuilder();
        // Three bits make each octal digit, highest first. The length must be a multiple of 3, as
        // 189 and 15 are.
        for (int i = 0; i < bits.bits.length; i += 3) {
            text.append((bits.bits[i] ? 4 : 0) + (bits.bits[i + 1] ? 2 : 0) + (bits.bits[i + 2] ? 1 : 0));
        }
        return text.toString();
    }
}
