/*
 * Turns a long token string into bytes, checks which device it belongs to, and decrypts its
 * protected block. The constructor rejects null inputs and strings under 275 characters, then
 * normalizes and decodes the text into dataBytes. matchDevice hashes each available device
 * identifier and compares the result with a hash stored in dataBytes, recording the first
 * identifier that matches in matchedId. decrypt takes a 176-byte block from dataBytes and decrypts
 * it with a derived key. The getters read fixed positions of payload, which the constructor leaves
 * null, so payload must be filled before any getter runs or it throws NullPointerException.
 */
package com.rsa.securidlib.ctf;

import com.rsa.crypto.CtfCipher;
import com.rsa.securidlib.DeviceInfoProvider;
import com.rsa.securidlib.android.deviceid.DeviceIdProvider;
import com.rsa.securidlib.crypto.SecretData;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.CtfTypoChecksumException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class CtfDecoder implements CtfConstants {
    private static final String CLASS_NAME = CtfDecoder.class.getName();
    /**
     * Decoded bytes of the normalized string; verifyHash and decrypt index it with
     * CtfLayout.offsetOf, which counts from the very first field.
     */
    byte[] dataBytes;
    private String ctfString;
    private SecretData pin;
    private DeviceInfoProvider deviceInfo;
    /**
     * Empty until matchDevice succeeds, then holds the device identifier string whose hash
     * matched.
     */
    String matchedId;
    /**
     * Getters index this with CtfLayout.dataOffset, which counts from field 6, so it holds the
     * region that starts at field 6 rather than the whole decoded string.
     */
    byte[] payload;

    public CtfDecoder(String ctfString, SecretData pin,
                      DeviceInfoProvider deviceInfo)
            throws InvalidCtfFormatException, InvalidParameterException,
                   CtfTypoChecksumException, UnsupportedEncodingException, DecryptFailException {
        CtfLibrary.logTrace();

        if ((ctfString == null) || (pin == null) || (deviceInfo == null)) {
            throw new InvalidParameterException();
        }

        // The length check runs on the raw text, so characters that normalize later removes still
        // count toward the 275.
        if (ctfString.length() < 275) {
            CtfLibrary.logTrace();
            throw new InvalidCtfFormatException();
        }

        this.ctfString = ctfString;
        this.pin = pin;
        this.deviceInfo = deviceInfo;

        matchedId = "";

        // Normalization runs before decode so decode always sees the canonical text; the field
        // keeps the normalized form.
        this.ctfString = CtfCrypto.normalize(this.ctfString);

        this.dataBytes = CtfCrypto.decode(this.ctfString);

        payload = null;

        CtfLibrary.logTrace();

        CtfLibrary.logTrace();
    }

    /**
     * Copies the 32 stored hash bytes at field 3 and compares them with the hash of data and the
     * device ID bytes. Any exception, including a dataBytes array too short for the copy, yields
     * false rather than propagating. Both arrays are wiped in every case, and hash is null-checked
     * because computeHash may not have run.
     */
    private boolean verifyHash(byte[] deviceIdBytes, byte[] data) {
        byte[] hash = null;
        byte[] storedHash = null;
        try {
            storedHash = new byte[32];
            System.arraycopy(this.dataBytes, CtfLayout.offsetOf(3), storedHash, 0, 32);
            hash = CtfCrypto.computeHash(data,
                    deviceIdBytes);
            return Arrays.equals(storedHash, hash);
        } catch (Exception e) {
            return false;
        } finally {
            try {
                SecretData.wipe(storedHash);
                if (hash != null)
                    SecretData.wipe(hash);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Keeps 6 or 8 as stored; any other byte gives 0. Bytes are signed, so 0xFF reads as -1 and
     * also gives 0.
     */
    public final int getMode() {
        int offset = CtfLayout.dataOffset(11);

        int value = this.payload[offset];

        return (6 == value) || (8 == value) ? value : 0;
    }

    final byte[] getIdentifier() {
        int offset = CtfLayout.dataOffset(7);

        byte[] bytes = new byte[16];

        System.arraycopy(this.payload, offset, bytes, 0, 16);

        return bytes;
    }

    /**
     * Assembles eight bytes big-endian, so the bytes 00 00 00 00 00 00 01 02 give 0x0102 = 258.
     */
    public final long getSerialNumber() {
        int offset = CtfLayout.dataOffset(15);

        byte[] bytes = new byte[8];

        System.arraycopy(this.payload, offset, bytes, 0, 8);

        long l;
        // Masking with 0xFF stops sign extension; without it a byte 0x80 would fill the upper bits
        // with ones.
        l = (long) (bytes[0] & 0xFF) << 56;
        l |= (long) (bytes[1] & 0xFF) << 48;
        l |= (long) (bytes[2] & 0xFF) << 40;
        l |= (long) (bytes[3] & 0xFF) << 32;
        l |= (long) (bytes[4] & 0xFF) << 24;
        l |= (long) (bytes[5] & 0xFF) << 16;
        l |= (long) (bytes[6] & 0xFF) << 8;
        l |= (long) (bytes[7] & 0xFF) << 0;

        return l;
    }

    /**
     * Keeps 31, 32 or 33; every other value, including 0, falls back to 30.
     */
    public final int getDigitCount() {
        int offset = CtfLayout.dataOffset(12);

        int value = this.payload[offset];

        return (32 == value) || (31 == value) || (33 == value) ? value : 30;
    }

    /**
     * Same big-endian decoding as getSerialNumber, applied to field 14.
     */
    public final long getTimestamp() throws InvalidCtfFormatException {
        int offset = CtfLayout.dataOffset(14);

        byte[] bytes = new byte[8];

        System.arraycopy(this.payload, offset, bytes, 0, 8);

        long l;
        l = (long) (bytes[0] & 0xFF) << 56;
        l |= (long) (bytes[1] & 0xFF) << 48;
        l |= (long) (bytes[2] & 0xFF) << 40;
        l |= (long) (bytes[3] & 0xFF) << 32;
        l |= (long) (bytes[4] & 0xFF) << 24;
        l |= (long) (bytes[5] & 0xFF) << 16;
        l |= (long) (bytes[6] & 0xFF) << 8;
        l |= (long) (bytes[7] & 0xFF) << 0;

        return l;
    }

    public final int getFormat() throws InvalidCtfFormatException {
        int offset = CtfLayout.dataOffset(17);

        // Reads the second byte of field 17, not the first, and returns it sign-extended.
        return this.payload[(offset + 1)];
    }

    /**
     * Collects at most 16 bytes and stops at the first zero byte. Each signed byte is cast
     * straight to char, so bytes 0x80 to 0xFF become U+FF80 to U+FFFF rather than Latin-1
     * characters.
     */
    public final String getLabel() {
        int offset = CtfLayout.dataOffset(6);

        String label = "";

        for (int j = 0; j < 16; j++) {
            if (this.payload[(offset + j)] == 0) {
                break;
            }
            label = label + (char) this.payload[(offset + j)];
        }

        return label;
    }

    /**
     * Throws only when all three identifiers are null. Otherwise it tries the primary, alternate
     * and serial-kind identifiers in that order, skips nulls, stops at the first match and wipes
     * each identifier's bytes whether or not it matched.
     */
    public final boolean matchDevice(byte[] data)
            throws DeviceIDInaccessibleException {
        String[] deviceIds = new String[3];

        deviceIds[0] = this.deviceInfo.getDeviceId();
        deviceIds[1] = this.deviceInfo.getAlternateDeviceId();
        // The map is keyed by the IdKind code minus one.
        deviceIds[2] = this.deviceInfo.getDeviceProperties().get(
                new Integer(DeviceIdProvider.IdKind.SERIAL - 1));

        if ((deviceIds[0] == null) && (deviceIds[1] == null) &&
                (deviceIds[2] == null)) {
            throw new DeviceIDInaccessibleException();
        }

        for (int i = 0; i < 3; i++) {
            if (deviceIds[i] != null) {
                byte[] idBytes = null;
                try {
                    idBytes = CtfCrypto.toBytes(deviceIds[i]);
                    if (verifyHash(idBytes, data)) {
                        this.matchedId = deviceIds[i];
                        return true;
                    }
                } finally {
                    if (idBytes != null) {
                        try {
                            SecretData.wipe(idBytes);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Copies the 176-byte block at field 6, derives a key from KEY_LABEL and the three inputs, and
     * decrypts the block with CtfCipher. The copy, the key and the caller's secret array are all
     * wiped afterwards, so the secret cannot be reused after the call.
     */
    public final byte[] decrypt(byte[] secret, byte[] keyInput, byte[] keyContext)
            throws DecryptFailException, InvalidParameterException, CtfPasswordIncorrectException, InvalidDeviceBindingException {
        byte[] encrypted = null;
        byte[] key = null;
        byte[] decrypted = null;
        try {
            encrypted = new byte[176];

            System.arraycopy(this.dataBytes, CtfLayout.offsetOf(6), encrypted, 0, 176);

            CtfLibrary.logTrace();
            key = CtfCrypto.deriveKey(KEY_LABEL, secret, keyInput,
                    keyContext);

            CtfLibrary.logTrace();

            decrypted = new CtfCipher().decrypt(encrypted, secret, key);

            CtfLibrary.logTrace();

            CtfLibrary.logTrace();
        } finally {
            try {
                SecretData.wipe(encrypted);
                SecretData.wipe(secret);
                if (key != null)
                    SecretData.wipe(key);
            } catch (Exception ignored) {
            }
        }
        return decrypted;
    }

    /**
     * Keeps only 30, 60 or 90; any other byte gives 0.
     */
    public final int getPolicy() {
        int offset = CtfLayout.dataOffset(13);

        int value = this.payload[offset];

        return (30 == value) || (60 == value) || (90 == value) ? value : 0;
    }

    /**
     * Same zero-terminated reading as getLabel, but over up to 96 bytes of field 18.
     */
    public final String getDescription() {
        int offset = CtfLayout.dataOffset(18);

        String description = "";

        for (int j = 0; j < 96; j++) {
            if (this.payload[(offset + j)] == 0) {
                break;
            }
            description = description + (char) this.payload[(offset + j)];
        }

        return description;
    }

    public final int getExtraFlag() {
        int offset = CtfLayout.dataOffset(10);

        // Any nonzero byte, negative ones included, maps to 9.
        return this.payload[offset] != 0 ? 9 : 0;
    }

    /**
     * Same big-endian decoding as getSerialNumber, applied to field 16.
     */
    public final long getEpoch() {
        int offset = CtfLayout.dataOffset(16);

        byte[] bytes = new byte[8];

        System.arraycopy(this.payload, offset, bytes, 0, 8);

        long l;
        l = (long) (bytes[0] & 0xFF) << 56;
        l |= (long) (bytes[1] & 0xFF) << 48;
        l |= (long) (bytes[2] & 0xFF) << 40;
        l |= (long) (bytes[3] & 0xFF) << 32;
        l |= (long) (bytes[4] & 0xFF) << 24;
        l |= (long) (bytes[5] & 0xFF) << 16;
        l |= (long) (bytes[6] & 0xFF) << 8;
        l |= (long) (bytes[7] & 0xFF) << 0;

        return l;
    }

    public final int getKind() {
        int offset = CtfLayout.dataOffset(8);

        int value = this.payload[offset];

        // Returns 1 only when the stored byte is exactly 1; everything else gives 0.
        return 1 == value ? value : 0;
    }
}
