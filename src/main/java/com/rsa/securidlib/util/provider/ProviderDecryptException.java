/*
 * Checked, message-free; AesCipher throws it when the seed cannot be decrypted.
 */
package com.rsa.securidlib.util.provider;

/**
 * The token cipher could not decrypt.
 */
public class ProviderDecryptException extends Exception {
	public ProviderDecryptException() {
	}
}
