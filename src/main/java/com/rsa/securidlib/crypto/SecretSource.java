package com.rsa.securidlib.crypto;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

/**
 * Anything that can hand back a protected secret as clear bytes on demand.
 */
public interface SecretSource {
	// access to the protected secret, i.e. decrypts and provides the protected
	// bytes for use
	public byte[] reveal() throws InvalidParameterException,
			DecryptFailException;
}
