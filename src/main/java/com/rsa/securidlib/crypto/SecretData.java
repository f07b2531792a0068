package com.rsa.securidlib.crypto;

import com.rsa.securidlib.crypto.provider.CryptoRouter;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

// stores data that must remain safe (non-clear) in memory but still needs to be provided
// when necessary. This class automatically protects access to data.
public final class SecretData implements SecretSource {
	/**
	 * Length of the clear data given to the constructor; erase() does not reset it.
	 */
	private int dataLength = 0;

	/**
	 * Clear data encrypted under the key from deriveKey(). Stays null when no data was given or
	 * the router returned nothing, and again after erase().
	 */
	private byte[] encryptedData;

	// provider used for crypto routing functions
	private static CryptoRouter provider = null;

	// stored seed and key used for key derivation
	private byte[] seedBuffer, sealedKey;

	/**********************************************************************************************
	 * Public Methods
	 *********************************************************************************************/

	public SecretData(byte[] data)
			throws EncryptFailException,
			InvalidParameterException {
		// The router is shared by all instances and fetched once. getInstance() never returns
		// null, so later provider checks only guard the field.
		if (provider == null)
			provider = CryptoRouter.getInstance();

		// only non-null data is stored
		if (data != null) {
			// store original data length
			dataLength = data.length;

			// encrypt original data
			try {
				if (provider != null && data != null)
					encryptedData = provider.encrypt(data, deriveKey());
			} catch (DecryptFailException e) {
				// Key setup can fail with a decrypt error; the constructor reports it as an
				// encryption failure so callers see one kind.
				throw new EncryptFailException();
			}
		}
	}

	/**********************************************************************************************
	 * Static Methods
	 *********************************************************************************************/

	// fill a byte array with hexadecimal 0xFF
	private static void fillWithOnes(byte[] buffer) {
		if (buffer != null) {
			int i, n = buffer.length;
			for (i = 0; i < n; i++)
				buffer[i] = (byte) 0xFF;
		}
	}

	// main method to derive our protection key for internal SecretData, done
	// every time we must protect or reveal a secret
	private byte[] deriveKey() throws EncryptFailException,
			InvalidParameterException, DecryptFailException {
		// The first call fills a new seed and key through the router and keeps only the key,
		// encrypted under scramble(seed). Later calls decrypt that sealed key. The clear key is
		// never stored in a field, so every protect or reveal costs one decrypt.
		byte[] derivedKey = null;

		if (sealedKey == null) {
			if (provider != null) {
				// create a new seed that protects the key
				seedBuffer = new byte[401];

				provider.prepare(seedBuffer);

				// create a new key which we can use to encrypt our data
				derivedKey = new byte[144];
				provider.prepare(derivedKey);

				// save created seed and protect key
				sealedKey = provider.encrypt(derivedKey, CryptoRouter
						.scramble(seedBuffer));
			}
		} else {
			// Depends on seedBuffer from the first call staying unchanged; erase() leaves the seed
			// but nulls sealedKey, so the next call builds a new seed and key.
			derivedKey = provider.decrypt(sealedKey, CryptoRouter
					.scramble(seedBuffer));
		}

		return derivedKey;
	}

	/**
	 * Does nothing for a null buffer or when there is no router; with no delegate the router also
	 * leaves the buffer as it is.
	 */
	private static void prepareBuffer(byte[] buffer)
			throws InvalidParameterException, EncryptFailException {
		if (buffer != null) {
			if (provider != null)
				provider.prepare(buffer);
		}
	}

	// protects data by first clearing, then filling with ones, then choosing
	// random data with crypto process
	public static void destroy(byte[] buffer)
			throws InvalidParameterException, EncryptFailException {
		// clear array first
		zeroFill(buffer);

		// fill array with ones
		fillWithOnes(buffer);

		// prepare array for secure deletion with random data
		prepareBuffer(buffer);
	}

	// fill a byte array with zeroes
	private static void zeroFill(byte[] buffer) {
		if (buffer != null) {
			int i, n = buffer.length;
			for (i = 0; i < n; i++)
				buffer[i] = 0x00;
		}
	}

	// protects data by first clearing, then filling with ones
	public static void wipe(byte[] buffer) {
		// clear array first
		zeroFill(buffer);

		// fill array with ones
		fillWithOnes(buffer);
	}

	/**********************************************************************************************
	 * Interface Implementation (SecretSource interface)
	 *********************************************************************************************/

	// returns our data to the caller, decrypting it
	@Override
	public final byte[] reveal() throws DecryptFailException,
			InvalidParameterException {
		return decrypt();
	}

	/**********************************************************************************************
	 * Other Public Methods
	 *********************************************************************************************/

	// convenience name for reveal(), decrypts and provides bytes to caller
	public final byte[] decrypt() throws DecryptFailException, InvalidParameterException {
		// Encryption failures while deriving the key are reported as decrypt failures, matching
		// the reveal() contract.
		try {
			if (encryptedData != null && provider != null)
				return provider.decrypt(encryptedData, deriveKey());
		} catch (EncryptFailException e) {
			throw new DecryptFailException();
		}

		// Reached when nothing was stored or after erase().
		return null;
	}

	// clears data from memory
	public final void erase() throws InvalidParameterException, EncryptFailException {
		// protect old encrypted data
		destroy(encryptedData);
		// The sealed key is overwritten too, so data encrypted before erase() cannot be decrypted
		// through this instance again.
		destroy(sealedKey);

		// reset data to original state
		encryptedData = null;
		sealedKey = null;
	}
}
