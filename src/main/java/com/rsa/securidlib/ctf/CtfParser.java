/*
 * Parses the short 81-character token form. The constructor keeps only uppercase letters and
 * digits, requires exactly 81 of them, checks a 15-bit checksum held in the last 5 bytes, and
 * turns bytes 13 to 75 into the bit vector fields. deriveKey builds key material from the PIN
 * and/or a device code, as chosen by bits 130 and 131. It then hashes that material into a cipher
 * key, runs the first 128 bits through the cipher and compares the result with the 15 check bits
 * at bit 159, trying each device identifier in turn. checkDeviceBinding compares each device code
 * with the bits at 174 and records the first match in matchedId.
 */
package com.rsa.securidlib.ctf;

import com.rsa.securidlib.DeviceInfoProvider;
import com.rsa.securidlib.android.deviceid.DeviceIdProvider;
import com.rsa.securidlib.crypto.BitArray;
import com.rsa.securidlib.crypto.MessageHasher;
import com.rsa.securidlib.crypto.SecretData;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.CtfTypoChecksumException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.util.CipherContext;

public final class CtfParser
        implements CtfSource {
    byte[] bytes;
    private String ctfText;
    private SecretData pin;
    private DeviceInfoProvider deviceInfo;
    String matchedId;
    BitArray fields;

    public CtfParser(String ctfText, SecretData pin,
                     DeviceInfoProvider deviceInfo)
            throws InvalidCtfFormatException, InvalidParameterException,
                   CtfTypoChecksumException {
        if ((ctfText == null) || (pin == null) || (deviceInfo == null)) {
            throw new InvalidParameterException();
        }
        // This early check counts raw characters; the exact count of 81 is enforced only after
        // stripping.
        if (ctfText.length() < 81) {
            throw new InvalidCtfFormatException();
        }

        this.ctfText = ctfText;
        this.pin = pin;
        this.deviceInfo = deviceInfo;

        this.matchedId = "";

        // Each kept character becomes one byte holding its character code, so bytes here are text,
        // not decoded values.
        this.bytes = decodeString(this.ctfText);

        if (this.bytes.length != 81) {
            throw new InvalidCtfFormatException();
        }

        if (!verifyChecksum(this.bytes)) {
            throw new CtfTypoChecksumException();
        }

        // Drops the first 13 and last 5 bytes, leaving 63 bytes (indices 13 to 75) for the bit
        // vector.
        byte[] payloadBytes = new byte[this.bytes.length - 18];
        System.arraycopy(this.bytes, 13, payloadBytes, 0, this.bytes.length - 18);

        this.fields = CtfCodec.toBitVector(payloadBytes);
    }

    /**
     * 128 bits pack into 16 bytes, the size of the block deriveKey pushes through the cipher.
     */
    private byte[] getFirstBlock() {
        return this.fields.packBits(0, 128);
    }

    private boolean hasPinFlag() {
        return this.fields.bits[130];
    }

    private byte[] getLastBlock() {
        return this.fields.packBits(159, 15);
    }

    /**
     * Hashes every byte except the last 5 (76 for valid input) and compares the first 15 hash
     * bits, most significant first, with 15 bits decoded from those last 5 bytes. If hash[0] is
     * 0xA5 (-91), it becomes 165 and yields bits 1,0,1,0,0,1,0,1.
     */
    private static boolean verifyChecksum(byte[] data)
            throws InvalidCtfFormatException {
        int index = 0;
        byte[] checksumBytes = new byte[5];

        System.arraycopy(data, data.length - 5, checksumBytes, 0, 5);

        BitArray expected = CtfCodec.toBitVector(checksumBytes);

        int value = 0;
        int mask = 128;

        MessageHasher hasher = new MessageHasher();
        byte[] content = new byte[data.length - 5];

        System.arraycopy(data, 0, content, 0, data.length - 5);

        byte[] hash = hasher.hash(content);

        BitArray actual = new BitArray(15);

        // Expand the first 15 bits of the hash, most significant bit first
        value = hash[0] < 0 ? hash[0] + 256 : hash[0];

        for (int m = 0; m < 15; m++) {
            if (value >= mask) {
                actual.bits[m] = true;
                value -= mask;
            }

            // Once mask halves to 0 after eight bits, the loop moves to the next hash byte. The 15
            // bits therefore use all of hash[0] and the top 7 bits of hash[1], and hash[2] is
            // never read.
            if ((mask /= 2) == 0) {
                mask = 128;
                value = hash[(++index)];

                if (value < 0) {
                    value += 256;
                }
            }
        }

        for (int m = 0; m < 15; m++) {
            if (actual.bits[m] != expected.bits[m]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Trims and uppercases the text, then removes every character that is neither uppercase nor a
     * digit; Character.isUpperCase also accepts non-ASCII capitals. "ab-12" becomes "AB12", giving
     * bytes 65, 66, 49, 50. The index advances only when nothing was deleted, so adjacent removals
     * are not skipped.
     */
    private static byte[] decodeString(String text) throws InvalidCtfFormatException, InvalidParameterException {
        if (text == null) {
            throw new InvalidParameterException();
        }

        String str = text.trim();
        str = str.toUpperCase();
        StringBuffer buffer = new StringBuffer(str);

        for (int i = 0; i < buffer.length(); ) {
            if ((!Character.isUpperCase(buffer.charAt(i))) &&
                    (!Character.isDigit(buffer.charAt(i)))) {
                buffer.deleteCharAt(i);
            } else {
                i++;
            }
        }

        byte[] result = new byte[buffer.length()];

        for (int i = 0; i < buffer.length(); i++) {
            result[i] = (byte) buffer.charAt(i);
        }

        return result;
    }

    private boolean hasDeviceFlag() {
        return this.fields.bits[131];
    }

    /**
     * Stricter than decodeString: it keeps only ASCII A to Z and 0 to 9, so "ab:cd-12" becomes
     * "ABCD12".
     */
    private static String normalizeCode(String text) {
        String upper = text.toUpperCase();
        String code = "";

        for (int i = 0; i < upper.length(); i++) {
            char c = upper.charAt(i);
            if (((c < 'A') || (c > 'Z')) &&
                    ((c < '0') || (c > '9'))) continue;
            code = code + c;
        }

        return code;
    }

    /**
     * Writes the normalized code into a zero-padded 40-byte buffer and compares it with the 15
     * bits at 174. A code longer than 40 characters throws ArrayIndexOutOfBoundsException.
     */
    private boolean matchesCode(String deviceId) {
        byte[] expected = this.fields.packBits(174, 15);
        byte[] buffer = new byte[40];

        if (deviceId != null) {
            String code = normalizeCode(deviceId);
            for (int i = 0; i < 40; i++) {
                buffer[i] = 0;
            }

            for (int i = 0; i < code.length(); i++) {
                char c = code.charAt(i);
                buffer[i] = ((byte) c);
            }

            if (CtfCodec.matches(buffer, expected)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads 14 bits from bit 144, most significant first, with weights 8192 down to 1, so the
     * value ranges from 0 to 16383. If only bits 144 and 157 are set, the value is 8192 + 1 =
     * 8193.
     */
    public final long getCounter() {
        int weight = 8192;
        int value = 0;
        int bitIndex = 144;
        for (int i = 13; i >= 0; i--) {
            if (this.fields.bits[bitIndex]) {
                value += weight;
            }
            bitIndex++;
            weight /= 2;
        }
        return CtfCodec.toLong(value);
    }

    /**
     * Uses three identifiers only when the serial-kind property exists. A check-value mismatch
     * moves on to the next identifier, and a mismatch on the last one is rethrown; any other
     * exception ends the loop at once. The result is the 16-byte block from the attempt that
     * matched.
     */
    public final byte[] deriveKey()
            throws DeviceIDInaccessibleException,
            CtfPasswordIncorrectException, InvalidParameterException,
            EncryptFailException, DecryptFailException {
        byte[] result = null;
        String extraId = this.deviceInfo.getDeviceProperties().get(new Integer(DeviceIdProvider.IdKind.SERIAL - 1));
        int idCount;
        if (extraId == null) {
            idCount = 2;
        } else {
            idCount = 3;
        }

        String[] deviceIds = new String[idCount];
        deviceIds[0] = this.deviceInfo.getDeviceId();
        deviceIds[1] = this.deviceInfo.getAlternateDeviceId();
        if (extraId != null) {
            deviceIds[2] = extraId;
        }

        // Try each device identifier until the decrypted block matches the check value
        for (int i = 0; i < idCount; i++) {
            try {
                String deviceId = deviceIds[i];
                // A fresh copy is decrypted on every attempt because the previous one is wiped
                // once it has been copied into keyInput.
                byte[] pin = this.pin.decrypt();

                // A missing ID gives an empty code; with the device flag set, its attempt then
                // fails like a wrong one.
                String code = normalizeCode(deviceId == null ? "" : deviceId);
                int keyLength = 0;

                if (hasPinFlag()) {
                    keyLength += pin.length;
                }

                if (hasDeviceFlag()) {
                    keyLength += code.length();
                }

                // Exactly six trailer bytes are written below, so TRAILER_BYTES must hold six
                // entries for keyLength to fit.
                keyLength += TRAILER_BYTES.length;
                byte[] keyInput = new byte[keyLength];
                int offset = 0;

                if (hasPinFlag()) {
                    System.arraycopy(pin, 0, keyInput, offset, pin.length);
                    offset += pin.length;
                }

                SecretData.wipe(pin);

                if (hasDeviceFlag()) {
                    // The code holds only ASCII letters and digits, so its byte length under the
                    // default charset equals code.length().
                    System.arraycopy(code.getBytes(), 0, keyInput, offset, code.length());

                    offset += code.length();
                }

                keyInput[(offset++)] = TRAILER_BYTES[0];
                keyInput[(offset++)] = TRAILER_BYTES[1];
                keyInput[(offset++)] = TRAILER_BYTES[2];
                keyInput[(offset++)] = TRAILER_BYTES[3];
                keyInput[(offset++)] = TRAILER_BYTES[4];
                keyInput[(offset++)] = TRAILER_BYTES[5];

                byte[] cipherKey = new MessageHasher().hash(keyInput);

                CipherContext cipher = new CipherContext();
                cipher.setKey(cipherKey, 0, false);

                result = new byte[16];
                byte[] firstBlock = getFirstBlock();

                cipher.cipher.processBlock(firstBlock, 0, result, 0);

                // A mismatch is thrown here and caught just below, so a wrong identifier falls
                // through to the next one.
                if (!CtfCodec.matches(result, getLastBlock())) {
                    throw new CtfPasswordIncorrectException();
                }
            } catch (CtfPasswordIncorrectException e) {
                if (i == idCount - 1) {
                    throw e;
                }
                continue;
            }

            // Leaving the loop after a match keeps result from that attempt instead of overwriting
            // it with a later one.
            break;
        }

        return result;
    }

    /**
     * Without device flag bit 131, it returns true without reading any device identifier.
     * Otherwise it throws when all three identifiers are null and returns true at the first
     * non-null one whose code matches.
     */
    public final boolean checkDeviceBinding()
            throws DeviceIDInaccessibleException {
        if (hasDeviceFlag()) {
            String[] deviceIds = new String[3];
            deviceIds[0] = this.deviceInfo.getDeviceId();
            deviceIds[1] = this.deviceInfo.getAlternateDeviceId();
            deviceIds[2] = this.deviceInfo.getDeviceProperties().get(
                    new Integer(DeviceIdProvider.IdKind.SERIAL - 1));

            if ((deviceIds[0] == null) && (deviceIds[1] == null) &&
                    (deviceIds[2] == null)) {
                throw new DeviceIDInaccessibleException();
            }

            for (int j = 0; j < 3; j++) {
                if ((deviceIds[j] != null) &&
                        (matchesCode(deviceIds[j]))) {
                    this.matchedId = deviceIds[j];
                    return true;
                }
            }
            return false;
        }

        return true;
    }
}
