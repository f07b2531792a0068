/*
 * Checked, message-free; raised for bad lengths, intervals, key dates or package encodings.
 */
package com.rsa.securidlib.util.provider;

/**
 * The token cipher was given an invalid parameter.
 */
public class ProviderParameterException extends Exception {
	public ProviderParameterException() {
	}
}
