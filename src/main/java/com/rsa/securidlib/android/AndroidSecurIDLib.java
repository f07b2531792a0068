package com.rsa.securidlib.android;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.rsa.ctkip.client.CtkipEngine;
import com.rsa.ctkip.client.CtkipImporter;
import com.rsa.ctkip.exceptions.CTKIPException;
import com.rsa.ctkip.exceptions.CtkipCommunicationException;
import com.rsa.ctkip.exceptions.CtkipInvalidActivationCodeException;
import com.rsa.ctkip.exceptions.CtkipInvalidActivationCodeLengthException;
import com.rsa.ctkip.exceptions.CtkipInvalidUrlException;
import com.rsa.ctkip.exceptions.CtkipInvalidUrlLengthException;
import com.rsa.ctkip.exceptions.CtkipServerErrorException;
import com.rsa.ctkip.exceptions.CtkipUntrustedCertException;
import com.rsa.securidlib.Otp;
import com.rsa.securidlib.SecurIdClient;
import com.rsa.securidlib.TransactionSignature;
import com.rsa.securidlib.android.crypto.DeviceBoundCipher;
import com.rsa.securidlib.android.crypto.AesCipherFactory;
import com.rsa.securidlib.android.crypto2.DataCipher;
import com.rsa.securidlib.android.storage.EncryptedDatabaseStore;
import com.rsa.securidlib.android.datastore.SqliteTokenStorage;
import com.rsa.securidlib.android.datastore.DatabaseKeyManager;
import com.rsa.securidlib.android.deviceid.DeviceIdProvider;
import com.rsa.securidlib.android.platform.PlatformProvider;
import com.rsa.securidlib.android.security.ServerCertificateValidator;
import com.rsa.securidlib.android.tdp.TdpXmlParser;
import com.rsa.securidlib.android.util.Base64Util;
import com.rsa.securidlib.android.util.CtfLoader;
import com.rsa.securidlib.crypto.SecretData;
import com.rsa.securidlib.crypto.provider.CryptoRouter;
import com.rsa.securidlib.ctf.CtfImporter;
import com.rsa.securidlib.ctf.exceptions.CtfExpiredDeathDateException;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.CtfTypoChecksumException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DatabaseFullException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.DuplicateTokenException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPasswordException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.InvalidTdpLengthException;
import com.rsa.securidlib.exceptions.InvalidTokenOperationException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.StorageInitializationException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.exceptions.TransactionSigningException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.exceptions.WrongFormFactorException;
import com.rsa.securidlib.sdtid.CipherFactory;
import com.rsa.securidlib.sdtid.SdtidImporter;
import com.rsa.securidlib.tokenstorage.TokenEntry;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import com.rsa.securidlib.util.AesCipher;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Entry point over the shared SecurIdClient, the device-bound cipher and the password-protected
 * token database. Methods that touch tokens are synchronized on this instance, and most throw
 * SecurIDLibException when the client is missing.
 */
public final class AndroidSecurIDLib
{
    private static final String className = AndroidSecurIDLib.class.getName();

    /**
     *  The SecurIDLib major version number.
     */
    public static final int MAJOR_VERSION = 2;

    /**
     * The SecurIDLib minor version number.
     */
    public static final int MINOR_VERSION = 7;

    /**
     * The SecurIDLib patch version number.
     */
    public static final int PATCH_VERSION = 1;
    
    /**
     * The max number of tokens allowed to be stored in the encrypted database.
     */
    public static final int SECURIDLIB_MAX_TOKEN_COUNT = 10;
    
    /**
     * Maximum allowable length for a file path.
     */
    public static final int SECURIDLIB_MAX_FILEPATH_LEN = 256;

    /**
     * The android context provided by the client application.
     */
    private Context context;

    /**
     * A representation of the storage database.
     */
    private TokenStorageHelper storageHelper;
    
    /**
     * A representation of the RSA SecurID client.
     */
    private SecurIdClient tokenRegistry;

    /**
     * A representation of the RSA SecurID crypto implementation.
     */
    private DeviceBoundCipher cipher;

    /**
     * A representation of the device ID provider implementation.
     */
    private DeviceIdProvider deviceIdSource;
    
    /**
     * Instantiate a provider object
     * 
     * @param context
     *          This must be a context passed in from the client application
     *          
     * @throws InvalidParameterException
     *          The context passed by the client application is null
     *          
     * @throws SecurIDLibException
     *          An internal exception or error was triggered during object creation
     */
    public AndroidSecurIDLib(Context context) throws InvalidParameterException, SecurIDLibException 
    {
        // A null byte array maps to a null password string through bytesToString.
        this(context, bytesToString(null));
    }
	
    /**
     * Instantiate a provider object
     * 
     * @param context
     *          This must be a context passed in from the client application
     *          
     * @param password
     *          The app listener passes this password to encrypt/decrypt the token store.
     *          
     * @throws InvalidParameterException
     *          The context passed by the client application is null
     *          
     * @throws SecurIDLibException
     *          An internal exception or error was triggered during object creation
     */
	public AndroidSecurIDLib(Context context, String password) 
	throws InvalidParameterException, SecurIDLibException {
		// This check must come first, because the device ID provider, storage helper and cipher
		// below are all built from the context.
		if(context == null) {
			throw new InvalidParameterException();
		}

		this.context = context;
		deviceIdSource = new DeviceIdProvider(context);
		storageHelper = new TokenStorageHelper(this.context);
		cipher = new DeviceBoundCipher(this.context, deviceIdSource,
				CipherFactory.Mode.CBC, CipherFactory.Padding.PKCS5Padding);

		CryptoRouter router = CryptoRouter.getInstance();

		// The router is a shared singleton, so only the first instance installs its cipher. Later
		// instances keep that delegate, which was built with the first instance's context and
		// device ID provider.
		if(!router.hasDelegate()) {
			router.setDelegate(cipher);
		}

		SqliteTokenStorage tokenStorage = new SqliteTokenStorage(context);
		
		/* This call enables the password functionality in the library. See DatabaseKeyManager for more info
		 * on how this works. */
		DatabaseKeyManager.setPassword(password, context);
		
		tokenRegistry = SecurIdClient.getInstance();

		if(tokenRegistry == null) {
			throw new SecurIDLibException();
		}
		if(tokenStorage == tokenRegistry.tokenStorage) {
			throw new StorageInitializationException();
		}
		// Storage is attached only when the shared client has none, so the first storage attached
		// stays in use for every later instance.
		if(tokenRegistry.tokenStorage == null) {
			tokenRegistry.tokenStorage = tokenStorage;
		}
	}

	/**
	   * Instantiate a provider object with a password given as bytes.
	   * 
	   * @param context
	   *            This must be a context passed in from the client application
	   * 
	   * @param password
	   *            The password used to secure the token store. The bytes are
	   *            encoded into a string before use.
	   */
	  public AndroidSecurIDLib(Context context, byte[] password)
	      throws InvalidParameterException, SecurIDLibException {
	    // Null or empty arrays map to null; otherwise the bytes are Base64-encoded, so the same
	    // bytes always give the same password string.
	    this(context, bytesToString(password));
	  }

    
    /**
     * Erase the master key cached by the library.
     */
	public final synchronized void clearPasswordKey()
	{
		// A static call on DatabaseKeyManager, so it is not tied to this instance.
		DatabaseKeyManager.clearMasterKey();
	}
	
	/**
	 * Securely delete a token from the token store.
	 * 
	 * @param serialNumber
	 *          The token's serial number
	 *          
	 * @throws DatabaseException
	 *          An arbitrary database error occurred
	 *          
     * @throws TokenNotFoundException
     *          The token could not be found in the database
     *          
	 * @throws InvalidParameterException
	 *          A null or invalid parameter was passed by the client application
	 *          
	 * @throws SecurIDLibException
	 *          An internal exception or error was triggered
	 */
	public final synchronized void deleteToken(String serialNumber) 
	throws DatabaseException, TokenNotFoundException, 
		InvalidParameterException, SecurIDLibException 
	{
		// Serial numbers must be 1 to 12 characters long. This is checked before the registry, so
		// a bad argument is reported even when the registry is missing.
		if (serialNumber == null 
				|| serialNumber.length() <= 0
				|| serialNumber.length() > 12) {
			throw new InvalidParameterException();
		}
		
		if (null == tokenRegistry) {
			throw new SecurIDLibException();
		}

		// The storage must be usable and the serial number well-formed before the delete is
		// issued.
		tokenRegistry.checkStorageInitialized();
		SecurIdClient.requireNonEmpty(serialNumber);
		tokenRegistry.tokenStorage.deleteToken(serialNumber);
	}

	/**
	 * Mark a token as disabled within the token store.
	 * 
	 * @param serialNumber
	 *          The token's serial number;
	 *          
	 * @throws DatabaseException
     *          An arbitrary database error occurred
     *          
     * @throws TokenNotFoundException
     *          The token could not be found in the database
     *          
     * @throws InvalidParameterException
     *          A null or invalid parameter was passed by the client application
     *          
     * @throws SecurIDLibException
     *          An internal exception or error was triggered
	 */
	public final synchronized void disableToken(String serialNumber) 
	throws DatabaseException, TokenNotFoundException, 
		InvalidParameterException, SecurIDLibException 
	{
		if (serialNumber == null || serialNumber.length() == 0 
				|| serialNumber.length() > 12) {
			throw new InvalidParameterException();
		}

		if (null == tokenRegistry) {
			throw new SecurIDLibException();
		}

		SecurIdClient.requireNonEmpty(serialNumber);
		tokenRegistry.checkStorageInitialized();
		// getToken may return null, which is reported as TokenNotFoundException.
		TokenEntry token = tokenRegistry.getToken(serialNumber);
		if (token == null) {
			throw new TokenNotFoundException();
		}
		// The disabled flag is set only in memory until updateToken writes it back.
		token.metadata.setDisabled(1);
		tokenRegistry.tokenStorage.updateToken(serialNumber, token);
	}
	
	/**
	 * Does the token signing operation for the data specified by the input.
	 * 
	 * @param serialNumber
	 *          The token's serial number
	 *          
	 * @param password
	 *          The user's PIN
	 *          
	 * @param dataToSign
	 *          The data to sign
	 *          
	 * @return A representation of the token signing operation's output
	 * 
	 * @throws InvalidTokenOperationException
	 *          The token operation performed is illegal
	 *          
	 * @throws InvalidParameterException
	 *          A null or invalid parameter was passed by the client application
	 *          
	 * @throws SecurIDLibException
	 *          An internal exception or error was triggered
	 *          
	 * @throws InvalidPinLengthException
	 *          The PIN length was invalid
	 *          
	 * @throws InvalidPinException
	 *          The PIN was invalid
	 *          
	 * @throws TokenNotFoundException
	 *          The specified token could not be found in the database
	 */
	public final synchronized TransactionSignature generateSignature(
			String serialNumber, byte[] password, byte[] dataToSign) 
		throws InvalidTokenOperationException, InvalidParameterException, 
			SecurIDLibException, InvalidPinLengthException, 
			InvalidPinException, TokenNotFoundException 
	{
		// pinData starts as null so the finally block can tell whether the copy was made.
		SecretData pinData = null;
		TransactionSignature result;

		try {
			if (null == tokenRegistry) {
				throw new SecurIDLibException();
			}
			// The PIN is copied into SecretData and the caller's array is handed to
			// SecretData.destroy straight away, so callers must not reuse password afterwards.
			pinData = new SecretData(password);
			SecretData.destroy(password);
			result = tokenRegistry.generateSignature(
					serialNumber, pinData, dataToSign);
		}
		catch (TransactionSigningException exception) {
			// The cause and its message are dropped; callers only see the exception type.
			throw new InvalidTokenOperationException();
		}
		catch (TokenNotFoundException exception) {
			throw new TokenNotFoundException();
		}
		finally {
			// The PIN copy is erased on both success and failure.
			if (pinData != null) {
				pinData.erase();
			}
		}

		return (result);
	}

	/**
	 * Performs the token signing operation on a token enrollment data (TDP) blob.
	 * 
	 * @param password
	 *          The user PIN
	 *          
	 * @param tokenEnrollmentData
	 *          The TDP blob to sign
	 *          
	 * @return A holder class containing information about the signing operation that was performed
	 * 
	 * @throws InvalidTokenOperationException
	 *          The token could not be signed
	 *          
	 * @throws InvalidParameterException
	 *          A null or invalid parameter was passed by the client application
	 *          
	 * @throws InvalidPinException
	 *          The PIN was invalid
	 *          
	 * @throws InvalidPinLengthException
	 *          The PIN's length was invalid
	 *          
	 * @throws TokenNotFoundException
	 *          The specified token could not be found in the database
	 *          
	 * @throws InvalidTdpLengthException
	 *          The TDP blob's length is invalid
	 *          
	 * @throws SecurIDLibException
	 *          An internal exception or error was triggered
	 */
	public final synchronized TransactionSignature generateSignatureForTdp(
			byte[] password, byte[] tokenEnrollmentData)
	throws InvalidTokenOperationException, InvalidParameterException,
		InvalidPinException, InvalidPinLengthException, 
		TokenNotFoundException, InvalidTdpLengthException, SecurIDLibException 
	{
		// Unlike generateSignature, the PIN is wrapped before the registry check, so the caller's
		// array is destroyed even when the method fails early.
		SecretData pinData = new SecretData(password);
		SecretData.destroy(password);

		try {
			if (null == tokenRegistry) {
				throw new SecurIDLibException();
			}
			TdpXmlParser parser =
				new TdpXmlParser(tokenEnrollmentData);
			// The TDP signature is not verified here; the parse is needed only for serialNumber
			// and the parsed fields passed to the registry.
			parser.verified = false;
			parser.parse();
			return tokenRegistry.generateSignatureForTdp(
					parser.serialNumber, pinData, tokenEnrollmentData, parser);
		}
		catch (TransactionSigningException exception) {
			throw new InvalidTokenOperationException();
		}
		catch (InvalidPinException exception) {
			throw new InvalidPinException();
		}
		catch (InvalidPinLengthException exception) {
			throw new InvalidPinLengthException();
		}
		catch (InvalidParameterException exception) {
			throw new InvalidParameterException();
		}
		catch (TokenNotFoundException exception) {
			throw new TokenNotFoundException();
		}
		catch (Exception exception) {
			throw new SecurIDLibException();
		}
		finally {
			// The PIN copy is erased on every exit path.
			pinData.erase();
		}
	}
	
	/**
	 * Returns a Map of key-value pairs representing the data elements
	 * in a TDP data object.
	 * 
	 * @param tokenEnrollmentData
	 *          A byte-array representing the TDP data object
	 *          
	 * @return A map of key-value pairs representing the data elements
	 * 
	 * @throws InvalidParameterException
	 *          A null or invalid parameter was passed by the calling application
	 *          
	 * @throws SecurIDLibException
	 *         An internal exception or error was encountered
	 */
	public final HashMap<String, byte[]> getDataFromTdp(byte[] tokenEnrollmentData) 
	throws InvalidTokenOperationException, SecurIDLibException, 
		TokenNotFoundException, InvalidParameterException 
	{
		// This check sits outside the try so that it reaches the caller as
		// InvalidParameterException instead of being turned into SecurIDLibException by the
		// catch-all. Unlike the other TDP method, this one is not synchronized and takes no PIN.
		if (tokenEnrollmentData == null) {
			throw new InvalidParameterException();
		}
		try {
			if (null == tokenRegistry) {
				throw new SecurIDLibException();
			}
			TdpXmlParser parser =
				new TdpXmlParser(tokenEnrollmentData);
			parser.verified = false;
			parser.parse();
			return tokenRegistry.generateSignatureMap(
					parser.serialNumber, tokenEnrollmentData, parser);
		}
		catch (TransactionSigningException exception) {
			throw new InvalidTokenOperationException();
		}
		catch (TokenNotFoundException exception) {
			throw new TokenNotFoundException();
		}
		catch (Exception exception) {
			throw new SecurIDLibException();
		}
	}

	/**
	 * Returns device-specific information.
	 */
	public final String getDeviceId() throws DeviceIDInaccessibleException 
	{
		return deviceIdSource.getDeviceId();
	}

	/**
	 * Returns the library version
	 */
	public final String getLibraryInfo() 
	{
		// With the constants above this returns "2.7.1".
		return MAJOR_VERSION + "." + MINOR_VERSION + "." + PATCH_VERSION;
	}

	/**
	 * Returns the next token code of a token for a given serial number
	 * 
	 * @param serialNumber
	 *          The token's serial number
	 *          
	 * @param secretData
	 *          The user PIN
	 *          
	 * @return An Otp object
	 * 
	 * @throws SecurIDLibException
	 *          An internal exception or error was triggered
	 *          
	 * @throws InvalidParameterException
	 *          A null or invalid parameter was passed by the calling application
	 *          
	 * @throws ExpiredTokenException
	 *          The token has expired
	 *          
	 * @throws InvalidPinException
	 *          The PIN was invalid
	 *          
	 * @throws InvalidPinLengthException
	 *          The PIN's length was invalid
	 *          
     * @throws TokenNotFoundException
     *          The specified token could not be found in the database
	 */
	public final synchronized Otp getNextOtp(
			String serialNumber, byte[] secretData)
		throws SecurIDLibException, InvalidParameterException,
			ExpiredTokenException, InvalidPinException,
			InvalidPinLengthException, TokenNotFoundException
	{
		// true asks for the next code, and the expiry check looks one token interval ahead.
		return generateOtp(serialNumber, secretData, true);
	}
	
	/**
	 * Returns the current token code of a token for a given serial number
	 * 
	 * @param serialNumber
	 *          The token's serial number
	 *          
	 * @param secretData
	 *          The user PIN
	 *          
	 * @return An Otp object
	 * 
	 * @throws SecurIDLibException
	 *          An internal exception or error was triggered
	 *          
	 * @throws InvalidParameterException
	 *          A null or invalid parameter was passed by the calling application
	 *          
	 * @throws ExpiredTokenException
	 *          The token has expired
	 *          
	 * @throws InvalidPinException
	 *          The PIN was invalid
	 *          
	 * @throws InvalidPinLengthException
	 *          The PIN's length was invalid
	 *          
     * @throws TokenNotFoundException
     *          The specified token could not be found in the database
	 */
	public final synchronized Otp getOtp(
			String serialNumber, byte[] secretData)
		throws SecurIDLibException, InvalidParameterException,
			ExpiredTokenException, InvalidPinException,
			InvalidPinLengthException, TokenNotFoundException
	{
		// false asks for the current code, and the expiry check uses the present time.
		return generateOtp(serialNumber, secretData, false);
	}
	
	/**
	 * Returns the date of when the last token operation was performed on a token.
	 * 
	 * @param serialNumber
	 *          The token's serial number
	 *          
	 * @return The date as a long, conforming to System.currentTimeMillis()
	 * 
	 * @throws InvalidTokenOperationException
	 *          The requested operation is not applicable to the specified token
	 *          
	 * @throws SecurIDLibException
	 *          An internal exception or error was triggered
	 *          
     * @throws TokenNotFoundException
     *          The specified token could not be found in the database
     *          
	 * @throws InvalidParameterException
	 *          A null or invalid parameter was passed by the calling application
	 */
	public final synchronized long getTokenLastSignatureDate(
			String serialNumber) 
		throws InvalidTokenOperationException, 
			SecurIDLibException, TokenNotFoundException, 
			InvalidParameterException
	{
		// The null check stays outside the try so the catch-all below does not turn it into
		// SecurIDLibException.
		if (null == serialNumber) {
			throw new InvalidParameterException();
		}

		long date;

		try {
			if (null == tokenRegistry) {
				throw new SecurIDLibException();
			}
			TokenEntry token = tokenRegistry.getToken(serialNumber);
			// Tokens without transaction support raise TransactionSigningException, which is
			// reported as InvalidTokenOperationException.
			SecurIdClient.checkTransactionSupported(token);
			date = token.metadata.getLastTxTime();
		}
		catch (TransactionSigningException exception) {
			throw new InvalidTokenOperationException();
		}
		catch (TokenNotFoundException exception) {
			throw new TokenNotFoundException();
		}
		catch (Exception exception) {
			throw new SecurIDLibException();
		}

		return (date);
	}

        /**
	 * Returns an enumeration of the TokenMetadata objects in the database.
 	 *
	 * @return An enumeration of TokenMetadata objects
	 * 
	 * @throws DatabaseException
     *          An arbitrary database error occurred
     *          
	 * @throws InvalidParameterException
	 *          A null or invalid parameter was passed by the calling application
	 *          
	 * @throws SecurIDLibException
	 *          An internal exception or error was triggered
	 */
	public final synchronized Enumeration<TokenMetadata> 
		getTokenList()
		throws DatabaseException, InvalidParameterException, 
			SecurIDLibException 
	{
		// The registry is checked before caching the key, so this failure leaves no key cached.
		if (null == tokenRegistry) {
			throw new SecurIDLibException();
		}
		
		/* Enable master key */
		DatabaseKeyManager.cacheKey(context);
		
		Enumeration<?> tokens;
		try {
			tokenRegistry.checkStorageInitialized();
			tokens = tokenRegistry.tokenStorage.listTokens();
		} finally {
			DatabaseKeyManager.clearCachedKey();
		}
		
		Vector<TokenMetadata> tokenInfos = new Vector<TokenMetadata>();

		tokenInfos.clear();

		while (tokens.hasMoreElements()) {
			Object next = tokens.nextElement();
			// A single element that is not TokenMetadata fails the whole listing instead of being
			// skipped.
			if (!(next instanceof TokenMetadata)) {
				throw new DatabaseException();
			}
			tokenInfos.add((TokenMetadata) next);
		}

		// The enumeration runs over a fresh Vector, so later storage changes do not alter it.
		return (tokenInfos.elements());
	}

	/**
	 * Returns the maximum number of times a token can be used for signing operations.
	 * 
	 * @param serialNumber
	 *          The serial number of the token
	 *          
	 * @return The total lifetime signatures a token supports
	 * 
	 * @throws InvalidTokenOperationException
	 *          The requested operation is not applicable to the specified token
	 *          
	 * @throws SecurIDLibException
	 *          An internal exception or error was triggered
	 *          
	 * @throws InvalidParameterException
	 *          A null or invalid parameter was passed by the calling application
	 *          
     * @throws TokenNotFoundException
     *          The specified token could not be found in the database
	 */
	public final synchronized int getTokenMaxTxCount(
			String serialNumber) 
		throws InvalidTokenOperationException, 
			SecurIDLibException, InvalidParameterException, 
			TokenNotFoundException 
	{
		if (null == serialNumber) {
			throw new InvalidParameterException();
		}

		int maxSignatureCount = 0;

		try {
			if (null == tokenRegistry) {
				throw new SecurIDLibException();
			}
			TokenEntry token = 
				tokenRegistry.getToken(serialNumber);
			SecurIdClient.checkTransactionSupported(token);
			// The maximum count comes from the transaction data that AesCipher holds for this
			// token.
			AesCipher cipher = new AesCipher(token);
			maxSignatureCount = (cipher.txData.getTxInfo()).getMaxTxCount();
		}
		catch (TransactionSigningException exception) {
			throw new InvalidTokenOperationException();
		}
		catch (TokenNotFoundException exception) {
			throw new TokenNotFoundException();
		}
		catch (Exception exception) {
			throw new SecurIDLibException();
		}

		return (maxSignatureCount);
	}

	/**
	 * Returns the number of times a token has performed a token signing 
	 * operation.
	 * 
	 * @param serialNumber
	 *          The serial number of the token
	 *          
	 * @return The number of times the token has performed a signing operation
	 * 
	 * @throws InvalidTokenOperationException
	 *          The requested operation is not applicable to the specified token
	 *          
	 * @throws SecurIDLibException
	 *          An internal exception or error was triggered
	 *          
     * @throws TokenNotFoundException
     *          The specified token could not be found in the database
     *          
	 * @throws InvalidParameterException
	 *          A null or invalid parameter was passed by the calling application
	 */
	public final synchronized int getTokenSignatureCount(
			String serialNumber) 
		throws InvalidTokenOperationException, 
			SecurIDLibException, TokenNotFoundException, 
			InvalidParameterException
	{
		if (null == serialNumber) {
			throw new InvalidParameterException();
		}

		int signatureCount = 0;

		try {
			if (null == tokenRegistry) {
				throw new SecurIDLibException();
			}
			TokenEntry token = 
				tokenRegistry.getToken(serialNumber);
			SecurIdClient.checkTransactionSupported(token);
			signatureCount = new AesCipher(token).getSignatureCount();
		}
		catch (TransactionSigningException exception) {
			throw new InvalidTokenOperationException();
		}
		catch (TokenNotFoundException exception) {
			throw new TokenNotFoundException();
		}
		catch (Exception exception) {
			throw new SecurIDLibException();
		}

		return (signatureCount);
	}

	/**
	 * Imports a token from a CTF payload.
	 * 
	 * @param ctfUrl
	 *          The CTF string
	 * @param password
	 *          The password to decrypt the file
	 *          
	 * @return The token serial number
	 * 
	 * @throws InvalidParameterException
	 *          A null or invalid parameter was passed by the calling application
	 *          
	 * @throws InvalidCtfFormatException
	 *          The CTF format is invalid
	 *          
	 * @throws CtfTypoChecksumException
	 *          A CTF checksum exception occurred
	 *          
	 * @throws CtfPasswordIncorrectException
	 *          The CTF password was invalid
	 *          
	 * @throws UnsupportedTokenFormatException
	 *          The format of the token data is invalid
	 *          
	 * @throws DeviceIDInaccessibleException
	 * 			A DeviceIdProvider exception occurred
	 * 
	 * @throws SecurIDLibException
	 *          An internal exception or error was triggered
	 *          
	 * @throws InvalidDeviceBindingException
	 *          The request does not contain a valid device binding
	 *          
	 * @throws DatabaseFullException
	 *          The token store is full
	 *          
	 * @throws DatabaseException
	 *          An arbitrary database error occurred
	 *          
	 * @throws ExpiredTokenException
	 *          The token has expired
	 *          
	 * @throws TokenImportFailureException
	 */
	public final synchronized String importTokenFromCtf(
			String ctfUrl, byte[] password)
		throws InvalidParameterException, InvalidCtfFormatException,
			CtfTypoChecksumException, CtfPasswordIncorrectException,
			UnsupportedTokenFormatException, DeviceIDInaccessibleException, 
			InvalidDeviceBindingException, ExpiredTokenException, 
			DatabaseFullException, DatabaseException, 
			TokenImportFailureException, SecurIDLibException, 
			CtfExpiredDeathDateException 
	{
		if (null == ctfUrl || null == password) {
			throw new InvalidParameterException();
		}

		if (null == tokenRegistry) {
			throw new SecurIDLibException();
		}

		// The limit is checked before any parsing or decryption of the new token.
		if (isTokenLimitReached()) {
			throw new DatabaseFullException();
		}

		TokenEntry newToken = null;
		SecretData pinData = new SecretData(password);
		SecretData.destroy(password);

		try {
			CtfImporter importer = 
				CtfImporter.create(ctfUrl, deviceIdSource, cipher, storageHelper);

			newToken = importer.importToken(ctfUrl, pinData);
			
			/* Enable the master key */
			DatabaseKeyManager.cacheKey(context);

			// Duplicates are detected only after a full import, so a repeated CTF is decrypted before
			// it is rejected.
			if (true == tokenRegistry.hasToken(
					newToken.metadata.getSerialNumber())) {
				throw new DuplicateTokenException();
			}
		    
			tokenRegistry.saveToken(newToken);

			/* Disable the master key */
			DatabaseKeyManager.clearCachedKey();
		} finally {
			pinData.erase();

			/* Disable the master key */
			DatabaseKeyManager.clearCachedKey();
		}
		
		return (newToken.metadata.getSerialNumber());
	}

	/**
	 * Imports a token from a CTKIP payload. 
	 * The device must have an active network connection.
	 * 
	 * @param serverUrl
	 *          The URL of the CTKIP server
	 *          
	 * @param activationCode
	 *          The activation code to use to activate the CTKIP token
	 *          
	 * @param acceptUntrustedCert
	 *          Whether or not to accept an untrusted certificate
	 *          
	 * @return The token serial number
	 * 
	 * @throws InvalidParameterException
	 *          A null or invalid parameter was passed by the calling application
	 * 
	 * @throws CtkipInvalidUrlException
	 *          The URL is invalid
	 *          
	 * @throws CtkipInvalidUrlLengthException
	 * 			The URL is invalid
	 * 
	 * @throws CtkipInvalidActivationCodeLengthException
	 * 			The activation code is invalid
	 * 
	 * @throws ExpiredTokenException
	 *          The token has expired
	 *          
	 * @throws CtkipServerErrorException
	 *          A CTKIP exception occurred
	 *          
	 * @throws CtkipInvalidActivationCodeException
	 * 			A CTKIP exception occurred
	 * 
	 * @throws CtkipUntrustedCertException
	 *          The certificate is untrusted
	 *          
	 * @throws CtkipCommunicationException
	 *          A CTKIP communication exception occurred
	 *          
	 * @throws DeviceIDInaccessibleException
	 * 			A DeviceIdProvider exception occurred
	 * 
	 * @throws InvalidDeviceBindingException
	 *          The request does not contain a valid device binding
	 *          
	 * @throws DatabaseException
	 *          An arbitrary database error occurred
	 *          
	 * @throws DatabaseFullException
	 *          The token store is full
	 *          
	 * @throws UnsupportedTokenFormatException
	 *          The format of the token data is invalid
	 *          
	 * @throws CTKIPException
	 *          A CTKIP exception occurred
	 *          
	 * @throws TokenImportFailureException
	 *          An arbitrary import exception occurred
	 *          
	 * @throws SecurIDLibException
	 *          An internal exception or error was triggered
	 */
	public final synchronized String importTokenFromCtkip(
			String serverUrl, String activationCode, 
			boolean acceptUntrustedCert)
		throws InvalidParameterException, CtkipInvalidUrlException,
			CtkipInvalidUrlLengthException, 
			CtkipInvalidActivationCodeLengthException, 
			ExpiredTokenException, CtkipServerErrorException, 
			CtkipInvalidActivationCodeException, 
			CtkipUntrustedCertException, CtkipCommunicationException, 
			DeviceIDInaccessibleException, InvalidDeviceBindingException, 
			DatabaseException, DatabaseFullException, 
			UnsupportedTokenFormatException, CTKIPException, 
			TokenImportFailureException, SecurIDLibException 
	{
		// Both values are checked for null before the length checks that dereference them.
		if (null == serverUrl || null == activationCode) {
			throw new InvalidParameterException();
		}

		if (null == tokenRegistry) {
			throw new SecurIDLibException();
		}

		// The URL must be 1 to 1024 characters long.
		if (0 == serverUrl.length() 
				|| 1024 < serverUrl.length()) {
			throw new CtkipInvalidUrlLengthException();
		}

		// The activation code must be 1 to 40 characters long.
		if (0 == activationCode.length() 
				|| 40 < activationCode.length()) {
			throw new CtkipInvalidActivationCodeLengthException();
		}

		boolean validUrl = false;

		if (serverUrl.toLowerCase().startsWith("http://") 
				|| serverUrl.toLowerCase().startsWith("https://")) {
			validUrl = true;
		}

		if (false == validUrl) {
			throw new CtkipInvalidUrlException();
		}

		// The limit is checked after all argument checks and before any network exchange.
		if (isTokenLimitReached()) {
			throw new DatabaseFullException();
		}

		TokenEntry newToken = null;

		CtkipEngine ctkipImpl = 
			CtkipEngine.getInstance();
		PlatformProvider httpProvider =
			new PlatformProvider();
		// acceptUntrustedCert is passed only to this validator, which the importer uses for the
		// server connection.
		ServerCertificateValidator serverValidator =
			new ServerCertificateValidator(acceptUntrustedCert);
		
		/* Install the default cryptographic implementation for CTKIP
		 * if none has been set yet. */
		DataCipher cryptoImpl = new DataCipher();
		
		if (!ctkipImpl.isInitialized()) {
			try {
				if (ctkipImpl.isInitialized())
				{
					throw new CryptoInitializationException();
				}
				
				if (ctkipImpl.cryptoProvider != cryptoImpl) {
					ctkipImpl.cryptoProvider = cryptoImpl;
				}
			} catch (CryptoInitializationException ex) {
				throw new TokenImportFailureException();
			}
		}
		
		CtkipImporter importer =
			new CtkipImporter(
					ctkipImpl, httpProvider, serverValidator, cipher, 
					deviceIdSource, storageHelper);

		newToken =
			importer.importToken(serverUrl, activationCode);

		/* Enable the master key */
		DatabaseKeyManager.cacheKey(context);
		
		// This path clears the cached key before throwing, since nothing else here clears it on
		// this exit.
		if (true == tokenRegistry.hasToken(
				newToken.metadata.getSerialNumber())) {
			
			/* Disable the master key */
			DatabaseKeyManager.clearCachedKey();
			throw new DuplicateTokenException();
		}
		tokenRegistry.saveToken(newToken);
		
		/* Disable the master key */
		DatabaseKeyManager.clearCachedKey();

		return (newToken.metadata.getSerialNumber());
	}

	/**
	 * Imports a token from a byte array.
	 * 
	 * @param sdtidData
	 *          The token data
	 *          
	 * @param password
	 *          The password to decrypt the token data
	 *          
	 * @return The token serial number
	 * 
	 * @throws InvalidParameterException
	 *          A null or invalid parameter was passed by the calling application
	 *          
	 * @throws DecryptFailException
	 *          The decryption of the token data failed
	 *          
	 * @throws InvalidDeviceBindingException
	 *          The request does not contain a valid device binding
	 *          
	 * @throws WrongFormFactorException
	 *          The wrong form factor was specified
	 *          
	 * @throws UnsupportedTokenFormatException
	 *          The format of the token data is invalid
	 *          
	 * @throws ExpiredTokenException
	 *          The token has expired
	 *          
	 * @throws DatabaseException
	 *          An arbitrary database error occurred
	 *          
	 * @throws DatabaseFullException
	 *          The token store is full
	 *          
	 * @throws TokenImportFailureException
	 * 			An arbitrary import exception occurred
	 * 
	 * @throws SecurIDLibException
	 *          An internal exception or error was triggered
	 */
	public final synchronized String importTokenFromData(
				byte[] sdtidData, byte[] password)
			throws InvalidParameterException, 
				DecryptFailException, DeviceIDInaccessibleException, 
				InvalidDeviceBindingException, WrongFormFactorException, 
				UnsupportedTokenFormatException, ExpiredTokenException, 
				DatabaseException, DatabaseFullException, 
				TokenImportFailureException, SecurIDLibException 
	{
		// The password may be at most 24 bytes and may be empty, but sdtidData must not be empty.
		if (null == sdtidData || null == password 
				|| password.length > 24 
				|| 0 == sdtidData.length) {
			throw new InvalidParameterException();
		}
		SecretData pinData = new SecretData(password);
		SecretData.destroy(password);
		// These early exits erase pinData themselves, because the finally block below only covers
		// the import.
		if (null == tokenRegistry) {
			pinData.erase();
			throw new SecurIDLibException();
		}
		if (isTokenLimitReached()) {
			pinData.erase();
			throw new DatabaseFullException();
		}
		TokenEntry newToken = null;
		AesCipherFactory cipherFactory = 
				new AesCipherFactory();
		
		try {
			// UTF-8 is tried first. Only a DecryptFailException triggers a second full import with
			// ISO-8859-1, reusing the same pinData, so pinData must stay intact between the two
			// attempts. Any other exception from the first attempt propagates without a retry.
			try {
				/* Try UTF-8 first. */
				PlatformProvider platform = 
					new PlatformProvider("UTF-8");
				SdtidImporter importer =
						new SdtidImporter(platform, cipherFactory, cipher,
								storageHelper);
				newToken = importer.importToken(sdtidData, pinData);
			} catch (DecryptFailException ex) {
				/* Decrypting as UTF-8 failed, retry with ISO-8859-1. */
				PlatformProvider platform = 
						new PlatformProvider("ISO-8859-1");
				SdtidImporter importer =
						new SdtidImporter(platform, cipherFactory, cipher,
								storageHelper);
				newToken = importer.importToken(sdtidData, pinData);
			}
					
			/* Enable the master key */
			DatabaseKeyManager.cacheKey(context);
			
		    if (true == tokenRegistry.hasToken(
				newToken.metadata.getSerialNumber())) {
				throw new DuplicateTokenException();
			}
	    
			tokenRegistry.saveToken(newToken);

			/* Disable the master key */
			DatabaseKeyManager.clearCachedKey();

		} finally {
			pinData.erase();
			// The caller's sdtidData is handed to SecretData.destroy whatever the outcome, so
			// callers should not reuse the array.
			SecretData.destroy(sdtidData);
			
			/* Disable the master key */
			DatabaseKeyManager.clearCachedKey();
		}
		// newToken is non-null here, because any failed import attempt has already thrown.
		return (newToken.metadata.getSerialNumber());

	}

	/**
	 * Imports a token from a file containing the token data.
	 * 
	 * @param filePath
	 *          The path to the token file
	 *          
	 * @param password
	 *          The password to decrypt the token data
	 *          
	 * @return The token serial number
	 * 
	 * @throws InvalidParameterException
	 *          A null or invalid parameter was passed by the calling application
	 *          
	 * @throws DecryptFailException
	 *          The decryption of the token data failed
	 *          
	 * @throws WrongFormFactorException
	 *          The wrong form factor was specified
	 *          
	 * @throws DeviceIDInaccessibleException
	 * 			A DeviceIdProvider exception occurred
	 * 
	 * @throws InvalidDeviceBindingException
	 *          The request does not contain a valid device binding
	 *          
	 * @throws UnsupportedTokenFormatException
	 *          The format of the token data is invalid
	 *          
	 * @throws ExpiredTokenException
	 *          The token has expired
	 *          
	 * @throws DatabaseException
	 *          An arbitrary database error occurred
	 *          
	 * @throws DatabaseFullException
	 *          The token store is full
	 *          
	 * @throws TokenImportFailureException
	 * 			An arbitrary import exception occurred
	 * 
	 * @throws SecurIDLibException
	 *          An internal exception or error was triggered
	 */
	public final synchronized String importTokenFromFile(
			String filePath, byte[] password)
		throws InvalidParameterException, 
			DecryptFailException, DeviceIDInaccessibleException, 
			InvalidDeviceBindingException, 
			WrongFormFactorException, 
			UnsupportedTokenFormatException, ExpiredTokenException, 
			DatabaseException, DatabaseFullException, 
			TokenImportFailureException, SecurIDLibException 
	{
		// The path is limited to 1 to 256 characters before trimming, and the password to at most
		// 24 bytes.
		if (null == filePath || null == password 
				|| password.length > 24 
				|| 0 >= filePath.length() 
				|| SECURIDLIB_MAX_FILEPATH_LEN 
					< filePath.length()) {
			throw new InvalidParameterException();
		}
		SecretData pinData = new SecretData(password);
		SecretData.destroy(password);
		// These early exits erase pinData themselves, because the finally block below only covers
		// the import.
		if (null == tokenRegistry) {
			pinData.erase();
			throw new SecurIDLibException();
		}
		if (isTokenLimitReached()) {
			pinData.erase();
			throw new DatabaseFullException();
		}

		// Trimming comes after the length check, so a path of only spaces passes the first check
		// and is rejected here.
		filePath = filePath.trim();
		if (0 == filePath.length()) {
			pinData.erase();
			throw new InvalidParameterException();
		}

		// The extension check ignores case, so "TOKEN.SDTID" is accepted.
		boolean extenIsValid = filePath.toLowerCase().endsWith(".sdtid") 
				|| filePath.toLowerCase().endsWith(".rsats");

		if (!extenIsValid) {
			/* Token filename must end in (.sdtid or .rsats) */
			pinData.erase();
			throw new TokenImportFailureException();
		}

		TokenEntry newToken = null;

		byte[] fileData = null;

		AesCipherFactory cipherFactory = 
				new AesCipherFactory();
		
		try {
			try {
				/* Try UTF-8 first. */
				fileData = readFileBytes(filePath, "UTF-8");
				PlatformProvider platform = 
						new PlatformProvider("UTF-8");
				SdtidImporter importer =
						new SdtidImporter(platform, cipherFactory, cipher,
								storageHelper);
				newToken = importer.importToken(fileData, pinData);
			} catch (DecryptFailException ex) {
				/* Decrypting as UTF-8 failed, reread and retry with ISO-8859-1. */
				fileData = readFileBytes(filePath, "ISO-8859-1");
				PlatformProvider platform = 
						new PlatformProvider("ISO-8859-1");
				SdtidImporter importer =
						new SdtidImporter(platform, cipherFactory, cipher,
								storageHelper);
				newToken = importer.importToken(fileData, pinData);
			}
		
			/* Enable the master key */
			DatabaseKeyManager.cacheKey(context);
			
		    if (true == tokenRegistry.hasToken(
				newToken.metadata.getSerialNumber())) {
				throw new DuplicateTokenException();
			}
	    
			tokenRegistry.saveToken(newToken);

			/* Disable the master key */
			DatabaseKeyManager.clearCachedKey();

		} finally {
			// fileData stays null when reading fails before any bytes were produced.
			pinData.erase();
			
			if(fileData != null) {
				SecretData.destroy(fileData);
			}
			/* Disable the master key */
			DatabaseKeyManager.clearCachedKey();
		}
			return (newToken.metadata.getSerialNumber());

	}

	/**
	 * Checks whether a string is a valid CTF format or not.
	 * 
	 * @param ctfUrl
	 *          The CTF string to validate
	 *          
	 * @return Whether the CTF URL is valid or not
	 */
	public final boolean isValidCtfFormat(String ctfUrl) 
	{
		URI uri = null;

		// A null input is parsed like an empty string, so this method never throws and the
		// validators decide the result.
		if (null == ctfUrl) {
			ctfUrl = "";
		}

		try {
			uri = new URI(ctfUrl);
		}
		catch (URISyntaxException urisyntaxexception) {
			// A malformed string yields false and never throws.
			return (false);
		}

		/* Validate the CTF URI. */
		if (!TokenImportDataValidator.isValidCtfUri(uri)) {
			return (false);
		}

		/* Validate query string specifically. */
		if (!TokenImportDataValidator.isValidCtfQuery(
				uri.getQuery())) {
			return (false);
		}

		return (true);
	}

	/**
	 * Returns whether or not a string is a valid CTKIP format.
	 * 
	 * @param ctkipUrl
	 *          The CTKIP string
	 *          
	 * @return Whether or not the string is a valid CTKIP URL
	 */
	public final boolean isValidCtkipFormat(String ctkipUrl) 
	{
		URI uri = null;

		// A null input is parsed like an empty string, so this method never throws.
		if (null == ctkipUrl) {
			ctkipUrl = "";
		}

		try {
			uri = new URI(ctkipUrl);
		}
		catch (URISyntaxException urisyntaxexception) {
			return (false);
		}

		/* Validate the CTKIP URI. */
		if (!TokenImportDataValidator.isValidCtkipUri(uri)) {
			return (false);
		}

		/* Validate query string specifically. */
		if (!TokenImportDataValidator.isValidCtkipQuery(
				uri.getQuery())) {
			return (false);
		}

		return (true);
	}
	
	/**
	 * Set the nickname of a token.
	 * 
	 * @param serialNumber
	 *          The token's serial number
	 *          
	 * @param nickname
	 *          A new nickname for the token
	 *          
	 * @throws DatabaseException
	 *          An arbitrary database error occurred
	 *          
	 * @throws TokenNotFoundException
	 *          The token could not be found in the database
	 *          
	 * @throws InvalidParameterException
	 *          A null or invalid parameter was passed by the calling application
	 *          
	 * @throws ExpiredTokenException
	 *          The token has expired
	 *          
	 * @throws SecurIDLibException
	 *          An internal exception or error was triggered
	 */
	public final synchronized void setTokenNickname(
			String serialNumber, String nickname) 
		throws DatabaseException, TokenNotFoundException, 
			InvalidParameterException, ExpiredTokenException, 
			SecurIDLibException 
	{
		/* serialNumber */
		if (null == serialNumber || 0 == serialNumber.length() 
				|| serialNumber.length() > 12) {
			throw new InvalidParameterException();
		}
		/* nickname */
		if (null == nickname) {
			throw new InvalidParameterException();
		}
		// The nickname is trimmed before its length check, so "  Work  " is stored as "Work" with
		// 4 characters.
		nickname = nickname.trim();
		if (0 == nickname.length() 
				|| nickname.length() > 32) {
			throw new InvalidParameterException();
		}

		if (null == tokenRegistry) {
			throw new SecurIDLibException();
		}

		/* Enable the master key */
		DatabaseKeyManager.cacheKey(context);

		try {
			/* Get tokenInfo metadata */
			TokenMetadata metaData = 
					tokenRegistry.getTokenMetadata(serialNumber);
			
			// With no metadata the expiry check is skipped, and the token lookup below decides the
			// outcome.
			if (metaData != null && metaData.isTokenExpired(System.currentTimeMillis())) {
				/* Disable the master key */
				DatabaseKeyManager.clearCachedKey();
				throw new ExpiredTokenException();
			}
			
			SecurIdClient.requireNonEmpty(serialNumber);
			if (null == nickname) {
				throw new InvalidParameterException();
			}
			tokenRegistry.checkStorageInitialized();
			TokenEntry token = tokenRegistry.getToken(serialNumber);
			// A missing token is reported as TokenNotFoundException.
			if (token == null) {
				throw new TokenNotFoundException();
			}
			// The change is held only in memory until updateToken writes it back.
			token.metadata.setNickname(nickname);
			tokenRegistry.tokenStorage.updateToken(serialNumber, token);
		} finally {
			/* Disable the master key */
			DatabaseKeyManager.clearCachedKey();
		}
	}

	/**
	 * Returns whether or not a token supports transaction signing.
	 * 
	 * @param serialNumber
	 *          The token's serial number
	 *          
	 * @return Whether or not the token supports transaction signing
	 * 
	 * @throws SecurIDLibException
	 *          An internal exception or error was triggered
	 * @throws InvalidParameterException
	 *          A null or invalid parameter was passed by the calling application
	 */
	public final synchronized boolean 
		supportsTransactionSigning(String serialNumber)
	throws SecurIDLibException, InvalidParameterException 
	{
		if (null == serialNumber) {
			throw new InvalidParameterException();
		}

		// Scans the full list, at most ten entries, and so caches and clears the master key
		// through getTokenList.
		Enumeration<TokenMetadata> tokenInfos = getTokenList();
		TokenMetadata tokenInfo; 

		while (tokenInfos.hasMoreElements()) {
			tokenInfo = tokenInfos.nextElement();
			// The first exact, case-sensitive match decides. An unknown serial returns false
			// rather than throwing.
			if (tokenInfo.getSerialNumber().equals(serialNumber)) {
				/* Algorithm 4 is the one that supports signing. */
				if (4 == tokenInfo.getAlgorithm()) {
					return (true);
				} else {
					return (false);
				}
			}
		}
		return (false);
	}

	/**
	 * Store a password representation in the Android isolated storage.
	 * 
	 * @param securityParameter
	 *          Old PIN or password
	 * @param newSecurityParameter
	 *          The user's new PIN or password
	 * 
	 * @throws InvalidParameterException
	 * 			A null or invalid parameter was passed by the calling application
	 * 
	 * @throws EncryptFailException
	 *          The encryption of data failed
	 *          
	 * @throws InvalidPasswordException
	 *          The password was invalid
	 *          
	 * @throws DecryptFailException
	 *          The decryption of the token data failed
	 * 
	 * @throws DatabaseException
	 *          An arbitrary database error occurred
	 */
	public final synchronized void updatePasswordKey(
				String securityParameter, String newSecurityParameter) 
		throws InvalidParameterException, EncryptFailException, InvalidPasswordException, 
			DecryptFailException, DatabaseException 
	{
		// Strings are passed through unchanged, while the byte[] overload and the constructors
		// Base64-encode bytes first. For example, the bytes of "abc" become "YWJj", so a store
		// protected through one form is not opened by the same password given in the other form.
		new DatabaseKeyManager(context).changePassword(securityParameter, newSecurityParameter);
	}
	
	/**
	 * Store a password representation in the Android isolated storage.
	 * 
	 * @param securityParameter
	 *          Old PIN or password
	 * @param newSecurityParameter
	 *          The user's new PIN or password
	 * 
	 * @throws InvalidParameterException
	 * 			A null or invalid parameter was passed by the calling application
	 * 
	 * @throws EncryptFailException
	 *          The encryption of data failed
	 *          
	 * @throws InvalidPasswordException
	 *          The password was invalid
	 *          
	 * @throws DecryptFailException
	 *          The decryption of the token data failed
	 * 
	 * @throws DatabaseException
	 *          An arbitrary database error occurred
	 */
	public final synchronized void updatePasswordKey(byte[] securityParameter, 
			byte[] newSecurityParameter)
		throws InvalidParameterException, EncryptFailException, InvalidPasswordException, 
			DecryptFailException, DatabaseException 
	{
		/* Convert bytes to the passwords string representation. */
		new DatabaseKeyManager(context).changePassword(bytesToString(securityParameter), 
				bytesToString(newSecurityParameter));
	}
	
	/**
	 * Erase all stored token records and reset the password and storage keys.
	 * 
	 * @param context
	 *          The android context of the client application
	 *          
	 * @throws InvalidParameterException
	 * 			A null or invalid parameter was passed by the calling application
	 * 
	 * @throws DecryptFailException
	 *          The decryption of data failed
	 * 
	 * @throws DeviceIDInaccessibleException
	 * 			A DeviceIdProvider exception occurred
	 * 
	 * @throws DatabaseException
	 *          An arbitrary database error occurred
	 */
	public static synchronized void reset(Context context) 
	  throws InvalidParameterException, DatabaseException, 
	     DecryptFailException, DeviceIDInaccessibleException {

    // Remove all tokens.
    SqliteTokenStorage tokenStorage = new SqliteTokenStorage(context);
    // Besides the AndroidSecurIDLib class monitor taken by static synchronized, this also locks on
    // SqliteTokenStorage.class while the tokens table is being emptied.
    synchronized (SqliteTokenStorage.class) {
      try {
        if (tokenStorage.dbHelper == null) {
          throw new DatabaseException();
        }
        tokenStorage.database = tokenStorage.dbHelper.getWritableDatabase();
        if (tokenStorage.database == null) {
          throw new DatabaseException();
        }
        // With null where-arguments, SQLiteDatabase.delete removes every row of the table.
        tokenStorage.database.delete("tokens", null, null);
        // The table must be empty afterwards.
        tokenStorage.cursor = tokenStorage.database.query("tokens", null, null, null, null, null, null);
        // The table is reread, and any row left over, or a null cursor, is reported as
        // DatabaseException.
        if (tokenStorage.cursor == null || tokenStorage.cursor.getCount() != 0) {
          throw new DatabaseException();
        }
      } catch (SQLException e) {
        throw new DatabaseException();
      } finally {
        // Resources are released and the helper is closed on success and on failure.
        tokenStorage.releaseCursor();
        if (tokenStorage.dbHelper != null) {
          tokenStorage.dbHelper.close();
        }
      }
    }

    // Remove password and keys.
    DatabaseKeyManager keyManager = new DatabaseKeyManager(context);
    // Both cached and master keys are dropped before the storage keys are reset, so no in-memory
    // key outlives the reset.
    DatabaseKeyManager.clearCachedKey();
    DatabaseKeyManager.clearMasterKey();
    
    // Resets keys.
    EncryptedDatabaseStore storage = keyManager.selectStorage();
    SQLiteDatabase db = keyManager.dbHelper.getWritableDatabase();
    storage.clearData(db);
    storage.saveNewKey(db);
	}
	
	/**
	 * Use our internal cache and generate an OTP.
	 */
	private Otp generateOtp(String serialNumber, 
			byte[] pinBytes,
			boolean forceNextTokenCode)
		throws SecurIDLibException, InvalidParameterException,
			ExpiredTokenException, 
			InvalidPinException, InvalidPinLengthException,
			TokenNotFoundException {
		// Serial numbers must be 1 to 12 characters long and the PIN must be non-null.
		if(null == serialNumber
				|| null == pinBytes
				|| 0 == serialNumber.length()
				|| serialNumber.length() > 12) {
			throw new InvalidParameterException();
		}

		if (null == tokenRegistry) {
			throw new SecurIDLibException();
		}

		CtfLoader.getCtf();
		CtfLoader.getCtf();
		// The PIN is copied and the caller's array handed to SecretData.destroy before any lookup,
		// so callers must not reuse pinBytes.
		SecretData pinData = new SecretData(pinBytes);
		SecretData.destroy(pinBytes);

		/* Enable the master key */
		DatabaseKeyManager.cacheKey(context);

		try {
			TokenMetadata metaData = tokenRegistry.getTokenMetadata(serialNumber);
			
			// The interval is in seconds, so an interval of 60 moves futureTime to now plus 60000 ms.
			// A token that expires in 30 seconds is then refused by getNextOtp but still served by
			// getOtp.
			long futureTime = System.currentTimeMillis();
			
			if(true == forceNextTokenCode && null != metaData) {
				/* Account for the token's interval */
				futureTime += (1000L*(metaData.getInterval()));
			}
			
			// With no metadata the expiry check is skipped, and the registry decides whether the token
			// exists.
			if (metaData != null && metaData.isTokenExpired(futureTime)) {
				/* Disable the master key */
				DatabaseKeyManager.clearCachedKey();
				throw new ExpiredTokenException();
			}

			// The OTP is computed from the current time, not futureTime; futureTime is used only for
			// the expiry check above.
			return (tokenRegistry.getOtp(
					serialNumber, pinData, System.currentTimeMillis(), 
					forceNextTokenCode));
		} finally {
			pinData.erase();
			
			/* Disable the master key */
			DatabaseKeyManager.clearCachedKey();
		}
	}

	/**
	 * Return a string representation of the byte data.
	 */
    private static String bytesToString(byte[] bytes) {
        String passwordString = null;
        // An empty array is treated like null and yields null; three bytes yield a four-character
        // Base64 string.
        if(bytes != null && bytes.length > 0) {
        	passwordString = Base64Util.encode(bytes);
        }
        return passwordString;
    }
    
	/**
	 * Check whether the token store already holds the maximum number of tokens.
	 */
	private boolean isTokenLimitReached() throws SecurIDLibException {
    	// Reads the full token list, which caches and clears the master key itself.
    	List<TokenMetadata> tokens = Collections.list(this.getTokenList());
	    		    	
    	// With SECURIDLIB_MAX_TOKEN_COUNT at 10, ten stored tokens already count as full, so an
    	// eleventh import is refused.
    	return tokens.size() >= SECURIDLIB_MAX_TOKEN_COUNT;    	
    }

	/**
	 * Read the byte data of a local file.
	 */
    private static byte[] readFileBytes(String filePath, String charSet) throws TokenImportFailureException {
    	InputStream instream = null;
    	BufferedReader dataReader = null;
    	StringBuilder fileContent = new StringBuilder();
    	byte[] bytes = null;
    	
    	try {
			instream = new FileInputStream(filePath);
			
			try {
				if(charSet.equals("")) {
					/* Try the default charSet */
					dataReader = new BufferedReader(new InputStreamReader(instream));
				} else {
					dataReader = new BufferedReader(
							new InputStreamReader(instream, charSet));
				}
	            
				String nextLine = null;

				/* Append each line of token data to a string */
	    		while ((nextLine = dataReader.readLine()) != null) {
	    			fileContent.append(nextLine);
	    		 	fileContent.append("\n");
	    		}
	    		
			} finally {
				instream.close();
			}
			
			try {
				/* Get the text line by line, then add all to byte array */
				bytes = fileContent.toString().getBytes(charSet);
			} catch (UnsupportedEncodingException e) {
				/* Fall back to the default charset */
				bytes = fileContent.toString().getBytes();
			}
        } catch (IOException e) {
        	/* Catch anything that went wrong here */
        	throw new TokenImportFailureException();
		}
    	return bytes;
    }
}
