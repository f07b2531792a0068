/*
 * Supplies the crypto router with random fill, AES keyed by byte strings of any length, and two
 * lists of device identifier bytes. Each encrypt or decrypt call derives the key and IV afresh and
 * builds a new Cipher, so calls share no cipher state. The two identifier lists differ only in
 * where they come from: values cached in settings, or values read from the device now.
 */
package com.rsa.securidlib.android.crypto;

import android.content.Context;

import com.rsa.securidlib.android.deviceid.DeviceIdProvider;
import com.rsa.securidlib.crypto.MessageHasher;
import com.rsa.securidlib.crypto.provider.CryptoEngine;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.sdtid.CipherFactory;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The CryptoEngine that CryptoRouter delegates to. prepare and release fill buffers with random
 * bytes. encrypt and decrypt run AES in the mode and padding given at construction through the
 * "JsafeJCE" provider; the AES key and IV are the two halves of the SHA-256 of the key bytes, so
 * keys of any length can be used. The device identifiers come from the DeviceIdProvider.
 */
public final class DeviceBoundCipher implements CryptoEngine {

    private final DeviceIdProvider deviceIdSource;
    private final String transformation;

    public DeviceBoundCipher(Context context, DeviceIdProvider deviceIdSource,
            CipherFactory.Mode mode, CipherFactory.Padding padding) {
        this.deviceIdSource = deviceIdSource;
        // The transformation is fixed once from the toString values of the mode and padding, in
        // the form AES/mode/padding.
        this.transformation = "AES/" + mode.toString() + "/" + padding.toString();
    }

    @Override
    public final void prepare(byte[] buffer) throws InvalidParameterException {
        if (buffer == null) {
            throw new InvalidParameterException();
        }
        // Overwrites the caller's buffer in place, so its length decides how many random bytes are
        // produced.
        CipherEngine.getInstance().nextBytes(buffer);
    }

    @Override
    public final void release(byte[] buffer) throws InvalidParameterException {
        // Behaves exactly like prepare: the buffer is overwritten with fresh random bytes.
        prepare(buffer);
    }

    @Override
    public final byte[] encrypt(byte[] data, byte[] key) throws EncryptFailException, InvalidParameterException {
        try {
            return crypt(Cipher.ENCRYPT_MODE, data, key);
        } catch (GeneralSecurityException e) {
            throw new EncryptFailException();
        }
    }

    @Override
    public final byte[] decrypt(byte[] data, byte[] key) throws DecryptFailException, InvalidParameterException {
        try {
            return crypt(Cipher.DECRYPT_MODE, data, key);
        } catch (GeneralSecurityException e) {
            throw new DecryptFailException();
        }
    }

    private byte[] crypt(int opmode, byte[] data, byte[] key)
            throws GeneralSecurityException, InvalidParameterException {
        if (data == null || key == null) {
            throw new InvalidParameterException();
        }
        // The hash must give at least 32 bytes: bytes 0 to 15 become the AES key and bytes 16 to
        // 31 the IV.
        byte[] material = new MessageHasher().hash(key);
        Cipher cipher = Cipher.getInstance(transformation, "JsafeJCE");
        SecretKeySpec aesKey = new SecretKeySpec(material, 0, 16, "AES");
        // Because the IV is derived from the key, the same data under the same key always gives
        // the same output.
        cipher.init(opmode, aesKey, new IvParameterSpec(material, 16, 16));
        return cipher.doFinal(data);
    }

    /**
     * The identifiers cached in the settings, under which keys were stored.
     */
    @Override
    public final Vector<byte[]> listKeyIds() throws DeviceIDInaccessibleException {
        return toBytes(deviceIdSource.getSystemProperties());
    }

    /**
     * The identifiers read from the device now.
     */
    @Override
    public final Vector<byte[]> listDeviceIds() throws DeviceIDInaccessibleException {
        return toBytes(deviceIdSource.getDeviceProperties());
    }

    private static Vector<byte[]> toBytes(HashMap<Integer, String> ids) {
        Vector<byte[]> result = new Vector<byte[]>();
        // Null or empty identifiers are skipped. The order follows HashMap iteration, not the
        // order of the Integer keys.
        for (String id : ids.values()) {
            if (id != null && id.length() > 0) {
                result.add(id.getBytes(StandardCharsets.UTF_8));
            }
        }
        return result;
    }
}
