/*
 * Creates AesCipher objects for ECB, CBC and CTR, all without padding. CBC and CTR go through
 * AesCipher.initCiphers with the caller's IV. ECB has no IV, so it is set up here by filling the
 * cipher's package-visible fields directly with key-only init calls. Empty or null input gives
 * InvalidParameterException, and JCE setup failures give EncryptFailException.
 */
package com.rsa.securidlib.android.crypto;

import com.rsa.securidlib.crypto.provider.CryptoMarker;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.sdtid.CipherFactory;
import com.rsa.securidlib.sdtid.SymmetricCipher;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Factory class for creating AES Cipher objects
 */
@SuppressWarnings("WeakerAccess")
public final class AesCipherFactory implements CryptoMarker, CipherFactory {

    /**
     * Repeats the checks of initCiphers without the IV check, because initCiphers would refuse a
     * missing IV. Each 16-byte block is encrypted on its own with the same key, so two equal input
     * blocks give equal output blocks. Input lengths must be whole blocks because no padding is
     * added.
     */
    @Override
    public final SymmetricCipher createEcbCipher(byte[] secretKey)
            throws InvalidParameterException, EncryptFailException {
        AesCipher aesCipher = new AesCipher();
        CipherFactory.Mode mode = CipherFactory.Mode.ECB;
        CipherFactory.Padding padding = CipherFactory.Padding.NoPadding;
        // ECB takes no IV, so the ciphers are set up here with the key only
        if (secretKey == null || mode == null || padding == null || secretKey.length == 0) {
            throw new InvalidParameterException();
        }

        SecretKeySpec aKey = new SecretKeySpec(secretKey, "AES");
        String specs = "AES/" + mode.toString() + "/" + padding.toString();

        try {
            // Both ciphers come from the same named provider as in AesCipher, so a missing
            // provider fails here in the same way.
            aesCipher.encryptCipher = Cipher.getInstance(specs, "JsafeJCE");
            aesCipher.encryptCipher.init(Cipher.ENCRYPT_MODE, aKey);
            aesCipher.decryptCipher = Cipher.getInstance(specs, "JsafeJCE");
            aesCipher.decryptCipher.init(Cipher.DECRYPT_MODE, aKey);
            // Reached only after both ciphers have initialized, so a caller never receives a
            // half-built cipher.
            return aesCipher;
        } catch (NoSuchAlgorithmException nsA) {
            throw new EncryptFailException();
        } catch (NoSuchPaddingException nsP) {
            throw new EncryptFailException();
        } catch (InvalidKeyException iK) {
            throw new EncryptFailException();
        } catch (NoSuchProviderException nsPr) {
            throw new EncryptFailException();
        }
    }


    /**
     * The IV must be non-empty. The provider then checks its length, and for CBC anything other
     * than 16 bytes ends as EncryptFailException.
     */
    @Override
    public final SymmetricCipher createCbcCipher(byte[] secretKey, byte[] initVector)
            throws InvalidParameterException, EncryptFailException {
        AesCipher aesCipher = new AesCipher();
        aesCipher.initCiphers(secretKey, CipherFactory.Mode.CBC, CipherFactory.Padding.NoPadding, initVector);
        return aesCipher;
    }


    /**
     * In CTR the IV is the starting counter block, and any input length is accepted because the
     * mode works as a stream.
     */
    @Override
    public final SymmetricCipher createCtrCipher(byte[] secretKey, byte[] initVector)
            throws InvalidParameterException, EncryptFailException {
        AesCipher aesCipher = new AesCipher();
        aesCipher.initCiphers(secretKey, CipherFactory.Mode.CTR, CipherFactory.Padding.NoPadding, initVector);
        return aesCipher;
    }
}
