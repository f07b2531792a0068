/*
 * Imports one token from an XML token file. importToken decodes the bytes to text in the
 * platform's charset, reads each named element with readFields, derives 32 key bytes from the
 * password and Salt, checks Mac over all field values, and only then decrypts Seed with AES-CBC.
 * The decrypted seed and the parsed fields build a TokenEntry, which TokenStorageHelper.visit
 * checks before it is returned. Derived keys and the plain seed are released or destroyed in
 * finally blocks.
 */
package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.android.TokenStorageHelper;
import com.rsa.securidlib.android.crypto.AesCipherFactory;
import com.rsa.securidlib.android.crypto.DeviceBoundCipher;
import com.rsa.securidlib.android.platform.PlatformProvider;
import com.rsa.securidlib.android.security.KeyedHash;
import com.rsa.securidlib.android.util.Base64Util;
import com.rsa.securidlib.crypto.SecretData;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.tokenstorage.TokenEntry;
import com.rsa.securidlib.util.TimeUtils;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a token file: an XML document whose elements FIELDS and Mac hold one token. The seed is
 * AES-CBC encrypted under the first half of PBKDF2-HMAC-SHA256(password, Salt); Mac is
 * HMAC-SHA256 under the second half over the values of FIELDS, each followed by a zero byte.
 */
public final class SdtidImporter {

    /** The token's fields in MAC order. Nickname and DeviceBinding may be empty. */
    public static final String[] FIELDS = {"SerialNumber", "Nickname", "BirthDate", "DeathDate",
            "Digits", "Interval", "Mode", "PinType", "Algorithm", "DeviceBinding", "Salt", "IV", "Seed"};

    /** Birth and death dates are days in UTC, the token living from 00:00 of one to 00:00 of the other. */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * PBKDF2 iteration count; a file made with another count fails the MAC check.
     */
    public static final int KDF_ITERATIONS = 10000;

    private final PlatformProvider platform;
    /**
     * Held as the interface, though the constructor takes an AesCipherFactory.
     */
    private final CipherFactory cipherFactory;
    private final DeviceBoundCipher cipher;
    private final TokenStorageHelper helper;

    public SdtidImporter(PlatformProvider platform, AesCipherFactory cipherFactory,
            DeviceBoundCipher cipher, TokenStorageHelper helper) {
        this.platform = platform;
        this.cipherFactory = cipherFactory;
        this.cipher = cipher;
        this.helper = helper;
    }

    /**
     * Both the file and the password are read in the provider's charset, so a password that does
     * not decrypt may still do so in another one. A wrong password gives DecryptFailException.
     */
    public TokenEntry importToken(byte[] data, SecretData pin)
            throws InvalidParameterException, UnsupportedTokenFormatException, DecryptFailException,
            EncryptFailException, ExpiredTokenException, InvalidDeviceBindingException,
            DeviceIDInaccessibleException, TokenImportFailureException {
        if (data == null || pin == null) {
            throw new InvalidParameterException();
        }
        // values has FIELDS.length + 1 entries: indexes 0 to 12 follow FIELDS and index 13 holds
        // the Mac text.
        String[] values = readFields(platform.decode(data));
        byte[] mac = Base64Util.decode(values[FIELDS.length]);
        byte[] salt = Base64Util.decode(values[10]);
        byte[] iv = Base64Util.decode(values[11]);
        byte[] encryptedSeed = Base64Util.decode(values[12]);
        // A null decode result for any of these, or an empty salt, makes the file unsupported.
        if (mac == null || salt == null || iv == null || encryptedSeed == null || salt.length == 0) {
            throw new UnsupportedTokenFormatException();
        }

        // A null password is treated as empty before it is decoded in the provider's charset.
        byte[] password = pin.decrypt();
        byte[] keys = deriveKeys(platform.decode(password == null ? new byte[0] : password), salt);
        // The raw password bytes are destroyed once the keys are derived.
        SecretData.destroy(password);
        // Example: keys[0..15] become the AES-128 key and keys[16..31] the HMAC key; both are
        // copies, so keys is released separately.
        byte[] encKey = Arrays.copyOfRange(keys, 0, 16);
        byte[] macKey = Arrays.copyOfRange(keys, 16, 32);
        byte[] seed;
        try {
            // The MAC is checked before decryption, so a wrong password or an altered field fails
            // here; MessageDigest.isEqual takes the same time wherever the arrays differ.
            if (!MessageDigest.isEqual(mac, computeMac(macKey, values))) {
                throw new DecryptFailException();
            }
            // Reached only after the MAC matched, using the file's IV.
            seed = cipherFactory.createCbcCipher(encKey, iv).decrypt(encryptedSeed);
        } finally {
            // All three key arrays are released whether the MAC check fails, decryption throws or
            // both steps succeed.
            cipher.release(keys);
            cipher.release(encKey);
            cipher.release(macKey);
        }

        TokenEntry entry;
        try {
            // Constructor order: seed, nickname (1), serial (0), birth (2), death (3), digits (4),
            // interval (5), mode (6), PIN type (7), device binding (9), algorithm (8), then zeroed
            // transaction fields; indexes 8 and 9 cross over.
            entry = new TokenEntry(new SecretData(seed), values[1], values[0],
                    parseDate(values[2]), parseDate(values[3]), Integer.parseInt(values[4]),
                    Integer.parseInt(values[5]), Integer.parseInt(values[6]),
                    Integer.parseInt(values[7]), values[9], Integer.parseInt(values[8]), 0, 0, 0L);
        } catch (NumberFormatException e) {
            // A non-numeric Digits, Interval, Mode, PinType or Algorithm makes the file
            // unsupported, as parseDate does for a bad date.
            throw new UnsupportedTokenFormatException();
        } finally {
            // The plain seed array is destroyed whether or not the entry was built.
            SecretData.destroy(seed);
        }
        // The helper sees the finished entry before it is returned; any exception it throws
        // propagates.
        helper.visit(entry);
        return entry;
    }

    /**
     * MAC of the field values in FIELDS order, each encoded in the provider's charset and
     * followed by a zero byte.
     */
    private byte[] computeMac(byte[] macKey, String[] values) throws TokenImportFailureException {
        KeyedHash hmac;
        try {
            hmac = new KeyedHash(macKey);
        } catch (CryptoInitializationException e) {
            // A failure to start the keyed hash becomes a generic import failure.
            throw new TokenImportFailureException();
        }
        // Only indexes 0 to 12 are covered; the Mac value at index 13 is not.
        for (int i = 0; i < FIELDS.length; i++) {
            hmac.update(platform.encode(values[i]));
            // One zero byte after each value keeps boundaries apart: "ab" then "c" and "a" then
            // "bc" give different MACs.
            hmac.update(new byte[1]);
        }
        return hmac.doFinal();
    }

    /** 32 bytes: the AES-128 seed key, then the MAC key. */
    private static byte[] deriveKeys(String password, byte[] salt) throws TokenImportFailureException {
        try {
            // Algorithm and provider names are fixed; a platform lacking either fails with
            // TokenImportFailureException.
            SecretKeyFactory derivator = SecretKeyFactory.getInstance("PBKDF2WithSHA256", "JsafeJCE");
            return derivator.generateSecret(
                    new PBEKeySpec(password.toCharArray(), salt, KDF_ITERATIONS, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new TokenImportFailureException();
        }
    }

    private static long parseDate(String date) throws UnsupportedTokenFormatException {
        // A new formatter on each call, because SimpleDateFormat keeps parse state between calls.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        format.setTimeZone(TimeUtils.TIME_ZONE);
        // Non-lenient parsing refuses a month of 13 or a day of 32 instead of rolling into the
        // next month or year.
        format.setLenient(false);
        try {
            // The result is the start of that day in TimeUtils.TIME_ZONE, in epoch milliseconds;
            // parse(String) ignores any text after a valid date.
            return format.parse(date).getTime();
        } catch (ParseException e) {
            throw new UnsupportedTokenFormatException();
        }
    }

    /**
     * Returns the trimmed text of each element of FIELDS followed by that of Mac; Nickname and
     * DeviceBinding default to empty, any other missing element makes the file unsupported.
     */
    private static String[] readFields(String xml) throws UnsupportedTokenFormatException {
        Document doc;
        try {
            // Any parser or I/O error, including malformed XML, makes the file unsupported.
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new UnsupportedTokenFormatException();
        }
        String[] values = new String[FIELDS.length + 1];
        for (int i = 0; i < values.length; i++) {
            // Index 13, one past the end of FIELDS, reads the Mac element.
            String name = i < FIELDS.length ? FIELDS[i] : "Mac";
            // The search covers the whole document in order, so the first element of that name
            // wins wherever it sits.
            NodeList nodes = doc.getElementsByTagName(name);
            if (nodes.getLength() > 0) {
                // Surrounding whitespace is trimmed; text inside nested child elements would be
                // included as well.
                values[i] = nodes.item(0).getTextContent().trim();
            } else if (name.equals("Nickname") || name.equals("DeviceBinding")) {
                // Only these two may be absent; each then enters the MAC as an empty string
                // followed by its zero byte.
                values[i] = "";
            } else {
                // Any other missing element, Mac included, makes the file unsupported.
                throw new UnsupportedTokenFormatException();
            }
        }
        return values;
    }
}
