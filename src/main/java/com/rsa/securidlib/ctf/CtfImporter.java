/*
 * Turns a CTF import URL into a TokenEntry. create checks its arguments, extracts the data
 * parameter and fixes the reader from the text's length; importToken extracts the text again, so
 * it expects a URL of the same form as the one given to create. The short path goes through
 * CtfParser, the long path through CtfDecoder, and both end in newEntry, which refuses a passed
 * death date, wraps the seed in SecretData and hands the raw seed buffer to
 * DeviceBoundCipher.release. TokenStorageHelper.visit sees every entry before it is returned.
 */
package com.rsa.securidlib.ctf;

import com.rsa.securidlib.android.TokenImportDataValidator;
import com.rsa.securidlib.android.TokenStorageHelper;
import com.rsa.securidlib.android.crypto.DeviceBoundCipher;
import com.rsa.securidlib.android.deviceid.DeviceIdProvider;
import com.rsa.securidlib.crypto.SecretData;
import com.rsa.securidlib.ctf.exceptions.CtfExpiredDeathDateException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.tokenstorage.TokenEntry;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Imports one token from a CTF URL (ctf://import?data=CTF_TEXT). The text picks the reader:
 * CtfParser for the 81-character form, CtfDecoder for the long form of 275 characters or more.
 */
public final class CtfImporter {
    /**
     * Day 0 of the short form's death date: 2000-01-01 UTC.
     */
    private static final long DAY_ZERO = 946684800000L;
    /**
     * Milliseconds per day, turning the short form's day count into epoch milliseconds.
     */
    private static final long DAY_MILLIS = 86400000L;

    /**
     * True when the CTF text had 275 characters or more; fixed at creation.
     */
    private final boolean longForm;
    private final DeviceIdProvider deviceInfo;
    private final DeviceBoundCipher cipher;
    private final TokenStorageHelper helper;

    private CtfImporter(boolean longForm, DeviceIdProvider deviceInfo, DeviceBoundCipher cipher,
                        TokenStorageHelper helper) {
        this.longForm = longForm;
        this.deviceInfo = deviceInfo;
        this.cipher = cipher;
        this.helper = helper;
    }

    public static CtfImporter create(String ctfUrl, DeviceIdProvider deviceInfo,
                                     DeviceBoundCipher cipher, TokenStorageHelper helper)
            throws InvalidParameterException, InvalidCtfFormatException {
        if ((ctfUrl == null) || (deviceInfo == null) || (cipher == null) || (helper == null)) {
            throw new InvalidParameterException();
        }
        // Example: an 81-character text gives false and the short reader; a 275-character one
        // gives true and the long reader.
        return new CtfImporter(ctfText(ctfUrl).length() >= 275, deviceInfo, cipher, helper);
    }

    /**
     * The data parameter of a URL that TokenImportDataValidator accepts.
     */
    private static String ctfText(String ctfUrl) throws InvalidCtfFormatException {
        try {
            URI uri = new URI(ctfUrl);
            // Both the URI's shape and its query must pass the validator; otherwise, and on a URI
            // syntax error, control falls through to the format exception.
            if (TokenImportDataValidator.isValidCtfUri(uri)
                    && TokenImportDataValidator.isValidCtfQuery(uri.getQuery())) {
                return TokenImportDataValidator.getQueryParameter(uri.getQuery(), "data");
            }
        } catch (URISyntaxException e) {
        }
        throw new InvalidCtfFormatException();
    }

    /**
     * Reads, decrypts and checks the token; TokenStorageHelper checks it last.
     */
    public TokenEntry importToken(String ctfUrl, SecretData pin) throws SecurIDLibException {
        // A null PIN is refused before any parsing or device work.
        if (pin == null) {
            throw new InvalidParameterException();
        }
        String text = ctfText(ctfUrl);
        TokenEntry entry = this.longForm ? readLong(text, pin) : readShort(text, pin);
        // Any exception from the helper propagates, and then no entry is returned.
        this.helper.visit(entry);
        return entry;
    }

    /**
     * The 13 leading characters start with the 12-digit serial. Bit 128 gives 8 digits (else 6),
     * bit 129 an interval of 60 seconds (else 30), bit 132 PIN type 33 (else 31).
     */
    private TokenEntry readShort(String text, SecretData pin) throws SecurIDLibException {
        CtfParser parser = new CtfParser(text, pin, this.deviceInfo);
        // The binding is checked before deriveKey, so a token meant for another device fails
        // without the PIN being tried.
        if (!parser.checkDeviceBinding()) {
            throw new InvalidDeviceBindingException();
        }
        boolean[] bits = parser.fields.bits;
        // The serial is the parser's first 12 bytes read as ASCII; nickname is empty, birth 0,
        // mode 0 and algorithm 1, while bit 131 decides binding. Example: a counter of 10000 days
        // gives 946684800000 + 10000 * 86400000 = 1810684800000 ms.
        return newEntry(parser.deriveKey(), "", new String(parser.bytes, 0, 12, StandardCharsets.US_ASCII),
                0, DAY_ZERO + parser.getCounter() * DAY_MILLIS, bits[128] ? 8 : 6, bits[129] ? 60 : 30,
                0, bits[132] ? 33 : 31, 1, bits[131]);
    }

    /**
     * Field 0 must be version 1. The salt (field 2) with a device ID must give the device hash
     * (field 3); password and that device ID then decrypt the payload.
     */
    private TokenEntry readLong(String text, SecretData pin) throws SecurIDLibException {
        CtfDecoder decoder;
        try {
            decoder = new CtfDecoder(text, pin, this.deviceInfo);
        } catch (UnsupportedEncodingException e) {
            // This constructor failure is reported as a generic import failure.
            throw new TokenImportFailureException();
        }
        // Field 0 read as a string must be exactly "1"; any other version stops the import before
        // any device or password work.
        if (!"1".equals(CtfLayout.readFieldAsString(decoder.dataBytes, 0))) {
            throw new UnsupportedTokenFormatException();
        }
        // The bytes from the start of field 2 to the start of field 3, that is field 2 alone.
        byte[] salt = Arrays.copyOfRange(decoder.dataBytes, CtfLayout.offsetOf(2), CtfLayout.offsetOf(3));
        // The device check comes first; the decryption below takes its key input from
        // decoder.matchedId.
        if (!decoder.matchDevice(salt)) {
            throw new InvalidDeviceBindingException();
        }
        // Password bytes, device ID bytes and salt feed the decryption; the result is kept in
        // decoder.payload for the getters below.
        decoder.payload = decoder.decrypt(pin.decrypt(), CtfCrypto.toBytes(decoder.matchedId), salt);
        try {
            // Arguments fill newEntry by position, not by getter name: getMode fills the length,
            // getPolicy the interval, getExtraFlag the mode, getDigitCount the type and getKind
            // the algorithm. Example: serial 12345 formats as 000000012345. The long form is
            // always bound.
            return newEntry(decoder.getIdentifier(), decoder.getLabel(),
                    String.format("%012d", decoder.getSerialNumber()), decoder.getTimestamp(),
                    decoder.getEpoch(), decoder.getMode(), decoder.getPolicy(), decoder.getExtraFlag(),
                    decoder.getDigitCount(), decoder.getKind(), true);
        } finally {
            // The payload is released even when a getter or newEntry throws.
            this.cipher.release(decoder.payload);
        }
    }

    /**
     * A bound token is bound to this device's ID; the seed buffer is released once protected.
     */
    private TokenEntry newEntry(byte[] seed, String nickname, String serial, long birth, long death,
                                int length, int interval, int mode, int type, int algorithm,
                                boolean bound) throws SecurIDLibException {
        try {
            // Example: a death date one millisecond before now is refused as expired, while one
            // equal to now is accepted.
            if (death < System.currentTimeMillis()) {
                throw new CtfExpiredDeathDateException();
            }
            // Bound tokens store this device's ID and unbound ones an empty string; the last three
            // transaction fields start at zero.
            return new TokenEntry(new SecretData(seed), nickname, serial, birth, death, length,
                    interval, mode, type, bound ? this.deviceInfo.getDeviceId() : "", algorithm, 0, 0, 0L);
        } finally {
            // Runs on success and on failure alike, so the seed array is always handed to the
            // cipher's release.
            this.cipher.release(seed);
        }
    }
}
