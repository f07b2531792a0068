/*
 * Splits the input into IV and ciphertext and decrypts with AesCipher in CBC mode, reporting setup
 * failures and decryption failures as different exceptions.
 */
package com.rsa.crypto;

import com.rsa.securidlib.android.crypto.AesCipher;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.sdtid.CipherFactory;

import java.util.Arrays;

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
        AesCipher cipher = new AesCipher();
        try {
            // A failure here comes from the key or IV, not the password, hence
            // DecryptFailException; data must hold at least 16 bytes, since copyOfRange below
            // throws IllegalArgumentException otherwise.
            cipher.initCiphers(key, CipherFactory.Mode.CBC, CipherFactory.Padding.PKCS5Padding,
                    Arrays.copyOf(data, 16));
        } catch (SecurIDLibException e) {
            throw new DecryptFailException();
        }
        try {
            // Any failure while decrypting, bad padding included, is reported as an incorrect
            // password.
            return cipher.decrypt(Arrays.copyOfRange(data, 16, data.length));
        } catch (SecurIDLibException e) {
            throw new CtfPasswordIncorrectException();
        }
    }
}
