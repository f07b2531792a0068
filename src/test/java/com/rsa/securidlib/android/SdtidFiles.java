/*
 * Builds a token file as XML with thirteen fields. A random salt feeds PBKDF2-HMAC-SHA256 with
 * 10000 rounds over the password, which yields 32 bytes. The first 16 bytes are the AES-CBC key
 * that encrypts the seed, and the last 16 are the HMAC-SHA256 key. The HMAC covers every field
 * value in element order, and its Base64 result goes in a closing Mac element.
 */
package com.rsa.securidlib.android;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** Test helper: writes a token file (see SdtidImporter) from a seed and a password. */
final class SdtidFiles {

    /** An 8-digit, 60-second, algorithm-4 token with PIN type 33. */
    static byte[] token(String serial, byte[] seed, String password, String deathDate, String binding, int digits)
            throws Exception {
        // The order of v matches names. Salt, IV and Seed start as null and are filled in before
        // the loop reads them.
        String[] v = {serial, "Test " + serial, "2020-01-01", deathDate, String.valueOf(digits), "60", "0", "33", "4",
                binding, null, null, null};
        byte[] salt = new byte[16], iv = new byte[16];
        new SecureRandom().nextBytes(salt);
        new SecureRandom().nextBytes(iv);
        byte[] keys = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
        // With NoPadding, the seed length must be a multiple of 16 bytes; the test seeds are
        // exactly 16.
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys, 0, 16, "AES"), new IvParameterSpec(iv));
        Base64.Encoder b64 = Base64.getEncoder();
        v[10] = b64.encodeToString(salt);
        v[11] = b64.encodeToString(iv);
        v[12] = b64.encodeToString(aes.doFinal(seed));
        ByteArrayOutputStream macInput = new ByteArrayOutputStream();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TokenFile><Token>\n");
        String[] names = {"SerialNumber", "Nickname", "BirthDate", "DeathDate", "Digits", "Interval", "Mode",
                "PinType", "Algorithm", "DeviceBinding", "Salt", "IV", "Seed"};
        for (int i = 0; i < names.length; i++) {
            // A zero byte after each value keeps field boundaries in the MAC input, so "ab" then
            // "c" hashes differently from "a" then "bc".
            macInput.write(v[i].getBytes(StandardCharsets.UTF_8));
            macInput.write(0);
            xml.append('<').append(names[i]).append('>').append(v[i]).append("</").append(names[i]).append(">\n");
        }
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(keys, 16, 16, "HmacSHA256"));
        xml.append("<Mac>").append(b64.encodeToString(hmac.doFinal(macInput.toByteArray()))).append("</Mac>\n");
        return xml.append("</Token></TokenFile>\n").toString().getBytes(StandardCharsets.UTF_8);
    }
}
