/*
 * Contract for a cipher bound to one key: encrypt and decrypt each take a whole message and return
 * its whole result, throwing on bad input.
 */
package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

/**
 * A cipher with a fixed key that encrypts and decrypts whole messages.
 */
public interface SymmetricCipher {

    byte[] encrypt(byte[] input) throws EncryptFailException, InvalidParameterException;

    byte[] decrypt(byte[] input) throws DecryptFailException, InvalidParameterException;
}
