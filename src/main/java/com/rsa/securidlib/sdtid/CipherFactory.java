/*
 * Contract for the AES ciphers that read token files; each method takes the raw key and, for
 * chaining modes, an IV, and may refuse bad parameters or fail to build the cipher.
 */
package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

/**
 * Creates the symmetric ciphers used to read token files. The names of Mode and Padding are the
 * parts of a JCA transformation string (AES/mode/padding).
 */
public interface CipherFactory {

    enum Mode { ECB, CBC, CTR }

    enum Padding { NoPadding, PKCS5Padding }

    /**
     * ECB takes no IV, unlike the CBC and CTR creators below.
     */
    SymmetricCipher createEcbCipher(byte[] secretKey)
            throws InvalidParameterException, EncryptFailException;

    SymmetricCipher createCbcCipher(byte[] secretKey, byte[] initVector)
            throws InvalidParameterException, EncryptFailException;

    SymmetricCipher createCtrCipher(byte[] secretKey, byte[] initVector)
            throws InvalidParameterException, EncryptFailException;
}
