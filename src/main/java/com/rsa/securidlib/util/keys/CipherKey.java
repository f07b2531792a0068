/*
 * Contract implemented by AesCipher: deriveKey maps a key date to key bytes.
 */
package com.rsa.securidlib.util.keys;

import java.util.Date;

/**
 * A token key that gives a 16-byte key for a date (the key time of a transaction package).
 */
public interface CipherKey {
	public byte[] deriveKey(Date keyDate) throws Exception;
}
