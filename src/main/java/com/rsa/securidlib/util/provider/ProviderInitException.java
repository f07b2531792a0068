/*
 * Checked, message-free exception that generate declares for failed initialization.
 */
package com.rsa.securidlib.util.provider;

/**
 * The token cipher could not be initialized.
 */
public class ProviderInitException extends Exception {
	public ProviderInitException() {
	}
}
