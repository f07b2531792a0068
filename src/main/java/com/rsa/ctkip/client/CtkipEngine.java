/*
 * Lazily creates one shared engine holding the provider handed to new CT-KIP clients.
 */
package com.rsa.ctkip.client;

/**
 * Holds the cryptographic provider that the CT-KIP clients use; installed once by the library.
 */
public final class CtkipEngine
{
	private static CtkipEngine	instance;

	/** The provider given to every new CtkipClient. */
	public CipherInterface		cryptoProvider;

	private CtkipEngine()
	{
	}

	/**
	 * Synchronized so concurrent first calls create a single instance.
	 */
	public static synchronized CtkipEngine getInstance()
	{
		if (instance == null)
			instance = new CtkipEngine();
		return instance;
	}

	/**
	 * @return whether a usable provider is installed.
	 */
	public final boolean isInitialized()
	{
		// False when no provider is set or the provider reports not ready.
		return cryptoProvider != null && cryptoProvider.isReady();
	}
}
