/*
 * Produces the UTF-8 bytes of a transaction data package for a token. One key, derived for the
 * token at KEY_TIME, both encrypts the data lines under a fixed IV and keys the MAC. The loop
 * fills the XML and the signed string from the same field list, so both keep one order.
 */
package com.rsa.securidlib.android;

import com.rsa.securidlib.tokenstorage.TokenEntry;
import com.rsa.securidlib.util.AesCipher;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Builds a transaction data package for a token, as a server would. */
final class TdpBuilder {
    static final String KEY_TIME = "2024-05-01T10:00:00Z";

    /** data: "name=value" lines; the MAC is CBC-MAC (zero IV) under the key of KEY_TIME. */
    static byte[] build(TokenEntry token, String payloadName, String data) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // Without UTC the literal 'Z' would be read in the default zone, which would shift the
        // Date and so change the derived key.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        byte[] key = new AesCipher(token).deriveKey(f.parse(KEY_TIME));
        byte[] iv = "initial vector 1".getBytes(StandardCharsets.US_ASCII);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        String enc = b64(aes.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        String serial = token.metadata.getSerialNumber();
        String[][] fields = {{"SerialNumber", serial}, {"KeyTime", KEY_TIME}, {"InitializationVector", b64(iv)},
                {"EncryptedTransactionData", enc}, {"PayloadName", payloadName}};
        // The signed text drops the angle brackets. The SerialNumber field adds "p:SerialNumber" +
        // serial + "p:SerialNumber", and all the fields sit between two "p:TransactionPackage".
        StringBuilder signed = new StringBuilder("p:TransactionPackage");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<p:TransactionDataPayload xmlns:p=\"urn:test:tdp\" version=\"1.0\"><p:TransactionPackage>");
        for (String[] fv : fields) {
            signed.append("p:").append(fv[0]).append(fv[1]).append("p:").append(fv[0]);
            xml.append("<p:").append(fv[0]).append('>').append(fv[1]).append("</p:").append(fv[0]).append('>');
        }
        signed.append("p:TransactionPackage");
        xml.append("</p:TransactionPackage><p:MAC>").append(b64(mac(key, signed.toString().getBytes(StandardCharsets.UTF_8))))
                .append("</p:MAC></p:TransactionDataPayload>");
        return xml.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Short last block padded with its pad length; a full last block followed by a zero block. */
    private static byte[] mac(byte[] key, byte[] data) throws Exception {
        // Worked: 37 bytes give 37 % 16 = 5 and pad 11, so 48 bytes ending in eleven bytes of 11.
        // 32 bytes give pad 16: the fill is skipped and copyOf alone appends a zero block.
        int pad = 16 - data.length % 16;
        byte[] padded = Arrays.copyOf(data, data.length + pad);
        if (pad < 16) Arrays.fill(padded, data.length, padded.length, (byte) pad);
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        byte[] out = aes.doFinal(padded);
        // With a zero IV and no padding, the last ciphertext block is the CBC-MAC, so only those
        // 16 bytes are kept.
        return Arrays.copyOfRange(out, out.length - 16, out.length);
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }
}
