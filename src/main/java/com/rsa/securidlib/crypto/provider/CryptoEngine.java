package com.rsa.securidlib.crypto.provider;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.util.Vector;

/**
 * Interface that defines how a cryptography engine works. A cryptography engine may be implemented
 * in any number of ways, using any number of underlying implementations.
 * 
 */
public interface CryptoEngine {
	/**
	 * Fills the buffer in place; used both to create seeds and keys and to overwrite data being
	 * discarded.
	 */
	void prepare(byte[] buffer) throws InvalidParameterException, EncryptFailException;

	byte[] decrypt(byte[] data, byte[] key) throws DecryptFailException, InvalidParameterException;

	byte[] encrypt(byte[] data, byte[] key) throws EncryptFailException, InvalidParameterException;

	void release(byte[] buffer) throws 
	InvalidParameterException, EncryptFailException;

	Vector<byte[]> listKeyIds() throws DeviceIDInaccessibleException;

	Vector<byte[]> listDeviceIds() throws DeviceIDInaccessibleException;
}
