/*
 * Wraps a pair of JCE AES ciphers behind the SymmetricCipher interface: one for encryption and one
 * for decryption. initCiphers builds both from the same key, IV, mode and padding, and encrypt and
 * decrypt then each run a single doFinal on their own cipher. The two fields are package-visible
 * so that AesCipherFactory can fill them directly for ECB, which takes no IV. One of those two
 * setups must run before encrypt or decrypt, since both use the fields without checking them.
 */
package com.rsa.securidlib.android.crypto;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.sdtid.CipherFactory;
import com.rsa.securidlib.sdtid.SymmetricCipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("WeakerAccess")
public final class AesCipher implements SymmetricCipher {

    /**
     * Null until initCiphers or AesCipherFactory.createEcbCipher assigns it; both fields are
     * always set together from one key.
     */
    Cipher encryptCipher;
    Cipher decryptCipher;


    /**
     * Builds the transformation string as "AES/" plus the mode and padding toString values, then
     * initializes both ciphers with the same key and IV, so decrypt reverses what encrypt
     * produced. Every JCE setup failure becomes EncryptFailException, even when it comes from the
     * decrypt cipher. That includes a missing provider, an IV of the wrong size, or a key AES
     * rejects: 16, 24 or 32 bytes pass, but 10 bytes fail at init.
     */
    public final void initCiphers(byte[] key, CipherFactory.Mode mode, CipherFactory.Padding padding, byte[] iv)
            throws InvalidParameterException, EncryptFailException {
        // Empty arrays are refused along with nulls, before any JCE object is created.
        if (key == null || mode == null || padding == null || iv == null ||
                key.length == 0 || iv.length == 0) {
            throw new InvalidParameterException();
        }

        IvParameterSpec aParams = new IvParameterSpec(iv);
        SecretKeySpec aKey = new SecretKeySpec(key, "AES");
        String specs = "AES/" + mode.toString() + "/" + padding.toString();

        try {
            // The cipher is requested from one named provider, so NoSuchProviderException is
            // thrown if that provider is not registered.
            encryptCipher = Cipher.getInstance(specs, "JsafeJCE");
            encryptCipher.init(Cipher.ENCRYPT_MODE, aKey, aParams);
            decryptCipher = Cipher.getInstance(specs, "JsafeJCE");
            decryptCipher.init(Cipher.DECRYPT_MODE, aKey, aParams);
        } catch (NoSuchAlgorithmException nsA) {
            throw new EncryptFailException();
        } catch (NoSuchPaddingException nsP) {
            throw new EncryptFailException();
        } catch (InvalidKeyException iK) {
            throw new EncryptFailException();
        } catch (InvalidAlgorithmParameterException iA) {
            throw new EncryptFailException();
        } catch (NoSuchProviderException nsP) {
            throw new EncryptFailException();
        }
    }


    /**
     * Runs the whole input through one doFinal, which leaves the cipher back in its initialized
     * state, so every call starts again from the same IV. With NoPadding in CBC or ECB, an input
     * that is not a multiple of 16 bytes, such as 20 bytes, raises IllegalBlockSizeException and
     * is reported as EncryptFailException.
     */
    @Override
    public final byte[] encrypt(byte[] input) throws EncryptFailException, InvalidParameterException {
        try {
            if (input == null || input.length == 0) {
                throw new InvalidParameterException();
            }

            int len = input.length;
            if (len != 0) {
                encryptCipher.getOutputSize(len);

                return encryptCipher.doFinal(input);
            } else {
                throw new InvalidParameterException();
            }
        } catch (IllegalBlockSizeException ibs) {
            throw new EncryptFailException();
        } catch (BadPaddingException bP) {
            throw new EncryptFailException();
        }
    }


    /**
     * Mirrors encrypt with the decrypt cipher: null or empty input gives
     * InvalidParameterException, and block-size or padding errors give DecryptFailException.
     */
    @Override
    public final byte[] decrypt(byte[] input) throws DecryptFailException, InvalidParameterException {

        try {
            if (input == null || input.length == 0) {
                throw new InvalidParameterException();
            }

            decryptCipher.getOutputSize(input.length);

            return decryptCipher.doFinal(input);
        } catch (IllegalBlockSizeException ibs) {
            throw new DecryptFailException();
        } catch (BadPaddingException bA) {
            throw new DecryptFailException();
        }
    }
}
