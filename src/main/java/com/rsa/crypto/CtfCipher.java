package com.rsa.crypto;

import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.exceptions.DecryptFailException;

import java.security.GeneralSecurityException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the encrypted block of a long-form CTF string.
 */
public final class CtfCipher {
    /**
     * data is a 16-byte IV followed by AES-CBC ciphertext with PKCS#5 padding under key. The key
     * already binds the secret (the password) it was derived from, so only the key is used; a
     * wrong password shows as bad padding.
     */
    public byte[] decrypt(byte[] data, byte[] secret, byte[] key)
            throws CtfPasswordIncorrectException, DecryptFailException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(data, 0, 16));
            return cipher.doFinal(data, 16, data.length - 16);
        } catch (BadPaddingException e) {
            throw new CtfPasswordIncorrectException();
        } catch (GeneralSecurityException e) {
            throw new DecryptFailException();
        }
    }
}
