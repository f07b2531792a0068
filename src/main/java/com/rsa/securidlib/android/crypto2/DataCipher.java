package com.rsa.securidlib.android.crypto2;

import com.rsa.ctkip.client.CipherInterface;
import com.rsa.crypto.Crypto;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.keys.KeyMaterial;
import com.rsa.securidlib.android.crypto.CipherEngine;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

public final class DataCipher implements CipherInterface {

    private CipherEngine engine = CipherEngine.getInstance();
    private Crypto randomSource = Crypto.getInstance();

    @Override
    public final void feed(byte[] arr) throws EncryptFailException {

        if ((arr != null) && (arr.length != 0)) {
            try {
                engine.feed(arr);
            } catch (CryptoException ce) {
                throw new EncryptFailException();
            }
        }

    }

    @Override
    public final byte[] crypt(byte[] ext, KeyMaterial key, KeyMaterial iv)
            throws InvalidParameterException {

        if ((ext == null) || (key == null) || (iv == null)) {
            throw new InvalidParameterException();
        }

        return Crypto.crypt(ext, key, iv, engine);
    }

    @Override
    public final boolean isReady() {
        return true;
    }
}
