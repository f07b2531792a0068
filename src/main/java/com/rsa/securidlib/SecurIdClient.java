package com.rsa.securidlib;

import com.rsa.securidlib.crypto.SecretData;
import com.rsa.securidlib.crypto.provider.CryptoEngine;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.InvalidTdpLengthException;
import com.rsa.securidlib.exceptions.InvalidTokenOperationException;
import com.rsa.securidlib.exceptions.InvalidTxDataLengthException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.exceptions.TransactionSigningException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import com.rsa.securidlib.tokenstorage.TokenEntry;
import com.rsa.securidlib.tokenstorage.TokenStore;
import com.rsa.securidlib.txsigning.TransactionSigner;
import com.rsa.securidlib.util.AesCipher;
import com.rsa.securidlib.util.CheckedDigest;
import com.rsa.securidlib.util.HexCodec;
import com.rsa.securidlib.util.TimeUtils;
import com.rsa.securidlib.util.provider.ProviderDecryptException;
import com.rsa.securidlib.util.provider.ProviderInitException;
import com.rsa.securidlib.util.provider.ProviderParameterException;
import com.rsa.securidlib.util.provider.ProviderSigningException;
import com.rsa.securidlib.util.provider.ProviderTransactionException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/*
 * Main entry point of the library for token operations
 * (passcodes and transaction signatures).
 */

public final class SecurIdClient {

	private static final String logTag = SecurIdClient.class.getName();
	
	private static SecurIdClient instance = null;
	
	/**
	 * Must be assigned before any token operation; getToken, saveToken and checkStorageInitialized
	 * throw DatabaseException while it is null.
	 */
	public TokenStore tokenStorage = null;
	
	private CryptoEngine cryptoEngine = null; 
	
	/**
	 * One instance is reused across calls; generatePasscode, which holds the client's lock, sets its
	 * time and interval each time before the digest reads it.
	 */
	private TimeUtils timeState = new TimeUtils();

	/**
	 * Singleton; use getInstance().
	 */
	private SecurIdClient(){
	}
	
	/**
	 * Synchronized so that concurrent first calls still create a single instance.
	 */
	public static synchronized SecurIdClient getInstance()
	{
		if (instance == null)
			instance = new SecurIdClient();
		
		return instance;
	}
	
	
	/**
	 * This method generates a passcode derived from an encrypted seed, the PIN and the given time.
	 * @param encryptedSeed A reference to the encrypted seed
	 * @param tokenMetadata the metadata of the token
	 * @param pin the encrypted PIN
	 * @param index 1 for a next tokencode, 0 otherwise
	 * @param now the current time in milliseconds
	 * @return A text string representation of the passcode.
	 * @throws InvalidParameterException 
	 * @throws EncryptFailException 
	 * @throws DecryptFailException 
	 */
	private synchronized String generatePasscode(SecretData encryptedSeed, TokenMetadata tokenMetadata, SecretData pin, int index, long now)
				throws InvalidParameterException, DecryptFailException, EncryptFailException
	{

		// Null inputs are rejected before any secret is decrypted.
		if(encryptedSeed == null ||tokenMetadata == null || pin == null) {
			throw new InvalidParameterException();
		}		
				 

		CheckedDigest digest = new CheckedDigest();

		// The tokencode length must be 4 to 8 digits; anything else fails with
		// IllegalArgumentException, not InvalidParameterException.
		int displayDigits = tokenMetadata.getLength();
		int[] tokencodeAsIntegers = new int[displayDigits];
		//We allow up to 8 display digits
		if ( displayDigits < 4 || displayDigits > 8 )
		{
			throw new IllegalArgumentException("display digits out of range");
		}
		digest.digits = displayDigits;
		
		//Work on the decrypted PIN bytes.
		byte[] pinAsBytes = pin.decrypt();
		byte[] pinData;		
		// For type 33 the PIN is cut to its last displayDigits bytes, so the digit-wise addition
		// below stays inside the tokencode. With 6 digits, "12345678" becomes "345678".
		if (pinAsBytes.length > displayDigits && tokenMetadata.getType() == 33) {
			pinData = new byte[displayDigits] ;
			System.arraycopy(pinAsBytes, pinAsBytes.length - displayDigits, pinData, 0, displayDigits);
		} else {
			pinData = new byte[pinAsBytes.length];
			System.arraycopy(pinAsBytes, 0, pinData, 0, pinAsBytes.length);
		}
		// The decrypted PIN is wiped as soon as it has been copied.
		SecretData.destroy(pinAsBytes);

		
		//Set the interval		
		int interval = tokenMetadata.getInterval();
		// The interval is in seconds and must be 10 to 86400, which is one day.
		if ( interval < 10 || interval > 24*60*60 ) //The maximum is only one day
		{
			throw new IllegalArgumentException("interval out of range");
		}
		
		digest.interval = interval;

		digest.pin = new SecretData(pinData);

	    digest.counter = 0;
	    // set the currentTime via the passed-in value
	    timeState.setTime( now );
	    // The time state must be fully set before feedObject reads it below.
	    timeState.reset();
	    timeState.setInterval( tokenMetadata.getInterval() );


	    // Feed the time state into the digest.
	    digest.feedObject( timeState );

	    digest.feedInt( 1 );
	    // set the 'ready' field.
	    digest.ready = true;

	    // Set the serial number
	    String serialNumber = tokenMetadata.getSerialNumber();
	    		
	    if ( serialNumber == null ) throw new IllegalArgumentException("a valid string is required");
	    digest.serial = serialNumber;
	    digest.serialBytes = HexCodec.parseHex( digest.serial, 4, 1 );
	    digest.mark = -1;
	    
        // The plaintext seed lives only between decrypt and destroy.
        byte[] plainSeed = encryptedSeed.decrypt();
        
        
	    digest.feedBytes(plainSeed);
	    
	    SecretData.destroy(plainSeed);
	    // Finally, render the passcode.
	    byte[] rendered = digest.render( index ).getBytes();
	    //We convert the passcode to integers
	    for(int i = 0; i < rendered.length; i++)
	    {
	    	// Each ASCII digit of the rendered code becomes its value 0 to 9. The array holds
	    	// displayDigits entries, so the rendered code must not be longer than that.
	    	tokencodeAsIntegers[i] = rendered[i] - '0';
	    }    	
	    
	    // The passcode is the PIN (type 31 only) followed by the tokencode digits.
	    StringBuffer result = new StringBuffer();	    	    
     
        if(tokenMetadata.getType() == 33)
        {
            //We add the pin digit per digit
            addPinDigits(pinData, tokencodeAsIntegers);
        }
        else if (tokenMetadata.getType() == 31)
        {
            //We check if there is something other than 0 in the PIN
            boolean digitFound = false;
            int pos = 0;
            // A PIN that is empty or made only of '0' characters is not prepended. With "0000" the
            // passcode is just the tokencode.
            while(pos < pinData.length && !digitFound)
            {
                if(pinData[pos] != '0')
                {
                    digitFound = true;
                }
                else
                    pos++;
            }
            if(digitFound)
            {
                String pinAsString = new String(pinData);
                //We put the pin in front of the tokencode
                result.append(pinAsString);
                    
            }
        }
        // The PIN copy is wiped here. For type 31 its text is already held in result.
        SecretData.destroy(pinData);

        //Then we add the tokencode to the passcode
        for ( int tokenDigitIdx = 0; tokenDigitIdx < displayDigits; tokenDigitIdx++ )
        {
            result.append( tokencodeAsIntegers[tokenDigitIdx] );
        }
	        
	    return result.toString();
	}	
	
	/**
	 * Provider failures are mapped one-to-one onto library exceptions. Unchecked exceptions pass
	 * through unchanged.
	 */
	private static String computeShortOtp(AesCipher cipher, long time, byte[] pin)
			throws TransactionSigningException, CryptoInitializationException, 
			DecryptFailException, InvalidParameterException
	{			
		
		String pcode = null;		
		try {
			pcode = cipher.generate(time, pin);
		} catch (ProviderSigningException e) {
			throw new TransactionSigningException();
		} catch (ProviderInitException e) {
			throw new CryptoInitializationException();
		} catch (ProviderDecryptException e) {
			throw new DecryptFailException();
		} catch (ProviderParameterException e) {
			throw new InvalidParameterException();
		}
		
		return pcode;		
	}
		
	/**
	 * This method checks that object is non-null and has a non-zero length. An InvalidParameterException is thrown if there is a problem.
	 * @param field The object to be checked.
	 * @throws InvalidParameterException if the object is null or has a zero length.
	 */
	public static void requireNonEmpty(String field) throws InvalidParameterException {
		if(field == null || field.length() == 0) {
			throw new InvalidParameterException();
		}
	}
	
	
	/** 
	 * Add the received PIN to the token code digit per digit, starting from the last digit
	 * @param allPinBytes the PIN to add to the passcode
	 * @param digTokenCode the digital token code
	 */
	private static void addPinDigits(byte[] allPinBytes, int[] digTokenCode)
	{
	    //We add the PIN digit per digit
	    if(allPinBytes.length > 0)
	    {
	        // Digits are paired from the right, so the PIN must not be longer than the tokencode.
	        // generatePasscode trims it for type 33.
	        int tokenCodeIdx = digTokenCode.length - 1;
	        for(int pinBytesIdx = allPinBytes.length - 1; pinBytesIdx >= 0 ; pinBytesIdx--)
	        {
	            int digit = (char)allPinBytes[pinBytesIdx] - '0';
	            // Digits are added without carry. Tokencode 123456 with PIN "99" gives 5+9=14→4
	            // and 6+9=15→5, so the result is 123445.
	            digTokenCode[tokenCodeIdx] = (byte) ((digTokenCode[tokenCodeIdx] + digit) % 10);
	            tokenCodeIdx--;
	        }
	    }
	}
	
	
	/**
	 * Test if PIN (the passed array of bytes) contains only digits. It returns true if it's the case.
	 * @param allBytes array of bytes/chars
	 * @return boolean
	 */
	private static boolean isAllDigits(byte[] allBytes)
	{
	    // An empty array counts as all digits.
	    boolean result = true;
	    
	    for(int i = 0; i < allBytes.length; i++)
	    {
	        if(allBytes[i] >= 48 && allBytes[i] <= 57) //if it's between 48 as the value of 0 and 57 as the value of 9
	            result = true;
	        else
	        {
	            result = false;
	            break;
	        }
	    }
	    
	    return result;
	}
	
	/**
	 * Sign the TDP using the passed PIN
	 * @param cipher the cipher bound to the token
	 * @param pin the PIN of the token
	 * @param txSigner the signer holding the transaction data package
	 * @return the signature of the TDP 
	 * @throws DecryptFailException 
	 */
	private static byte[] signWithTdp(AesCipher cipher, String pin, TransactionSigner txSigner)
			throws TransactionSigningException, InvalidParameterException, DecryptFailException
	{		
		byte[] sig = null;		
		try {
			sig = cipher.signTdp(pin, txSigner);
		} catch (ProviderSigningException e) {
			throw new TransactionSigningException();
		} catch (ProviderParameterException e) {
			throw new InvalidParameterException();
		} catch (ProviderDecryptException e) {
			throw new DecryptFailException();
		}		
		return sig;		
	}
	
	/**
	 * Sign the transaction data using the passed PIN
	 * @param cipher the cipher bound to the token
	 * @param txData the transaction data
	 * @param pin the PIN of the token
	 * @return the signature of the transaction data
	 * @throws DecryptFailException 
	 */
	private static byte[] signWithPin(AesCipher cipher, byte[] txData, String pin)
			throws TransactionSigningException, InvalidParameterException, DecryptFailException
	{		
		byte[] sig = null;		
		try {
			sig = cipher.signPin(txData, pin);
		} catch (ProviderSigningException e) {
			throw new TransactionSigningException();
		} catch (ProviderParameterException e) {
			throw new InvalidParameterException();
		} catch (ProviderDecryptException e) {
			throw new DecryptFailException();
		}		
		return sig;		
	}
	
	/**
	 * Checks whether established parameters allow for the token to perform transactions
	 * @param tokRecord the token record to check
	 * @throws TransactionSigningException if an error occurs
	 */
	public static void checkTransactionSupported(TokenEntry tokRecord) throws TransactionSigningException 
	{		
		if(tokRecord == null){
			throw new TransactionSigningException("invalid token data");
		}
		
		// Only algorithm 4 can sign transactions. A null record is reported with a different
		// message.
		if(tokRecord.metadata.getAlgorithm() != 4)
			throw new TransactionSigningException("transaction signing not supported");
	}
	
	/**
	 * Test if PIN (the passed array of bytes) contains only alphanumerical chars i.e. [0-9a-zA-Z].
	 * It returns true if it's the case.
	 * @param allBytes array of bytes/chars
	 * @return boolean
	 */
	private static boolean isAlphanumeric(byte[] allBytes)
	{
	    boolean result = true;
	    
	    // Only ASCII letters and digits pass. Bytes of multi-byte UTF-8 characters are negative
	    // and are rejected. An empty array passes.
	    for(int i = 0; i < allBytes.length; i++)
	    {
	        //Test if it's between 48 as the value of 0 and 57 as the value of 9 or 97 as the value of a and 122 as the value of z or 65 as the value of A and 90 as the value of Z
	        if((allBytes[i] >= 48 && allBytes[i] <= 57) || (allBytes[i] >= 97 && allBytes[i] <= 122) || (allBytes[i] >= 65 && allBytes[i] <= 90)) 
	            result = true;
	        else
	        {
	            result = false;
	            break;
	        }
	    }
	
	    return result;
	}

	/**
	 * Checks whether a token with the given identifier is stored.
	 * @param tokenId the unique identifier of the token
	 * @return true if the token could be loaded
	 * @throws DecryptFailException 
	 * @throws EncryptFailException 
	 * @throws DatabaseException 
	 * @throws InvalidParameterException 
	 * @throws DeviceIDInaccessibleException 
	 * @throws CryptoInitializationException 
	 */
		
	public final boolean hasToken(String tokenId)
			throws InvalidParameterException, DatabaseException, EncryptFailException,
			DecryptFailException, CryptoInitializationException, DeviceIDInaccessibleException 
	{
		// Only TokenNotFoundException turns into false. A null or empty id still throws
		// InvalidParameterException.
		try {
			//Try to load the token
			getToken(tokenId);
		}
		catch(TokenNotFoundException e) {
			//No such token
			return false;
		}

		return true;
	}
	
	/**
	 * This method generates a passcode for the given token.
	 * @param tokenId the token unique identifier
	 * @param pin the PIN of the token
	 * @param retrieveTime the time in milliseconds for which the passcode is computed
	 * @param isNextTCOtp if true the generated passcode is a next tc passcode. Otherwise it is a normal passcode.
	 * @return the passcode and the seconds left in the current interval
	 * @throws DecryptFailException 
	 * @throws EncryptFailException 
	 * @throws CryptoInitializationException 
	 * @throws DeviceIDInaccessibleException 
	 * @throws DatabaseException 
	 * @throws TokenNotFoundException 
	 * @throws InvalidParameterException 
	 * @throws InvalidPinException 
	 * @throws InvalidPinLengthException 
	 */
			
	public final Otp getOtp(String tokenId, SecretData pin, long retrieveTime,boolean isNextTCOtp)
			throws InvalidParameterException, DecryptFailException, DatabaseException,
			TokenNotFoundException, EncryptFailException, InvalidPinException,
			InvalidPinLengthException, CryptoInitializationException, 
			DeviceIDInaccessibleException, SecurIDLibException 
	{						
		if(tokenId == null || retrieveTime < 0) {
			throw new InvalidParameterException();
		}
		
		byte[] pinAsBytes = pin.decrypt();
		Otp passCode;		
		TokenEntry tokenRecord = getToken(tokenId);
		if(tokenRecord == null) {
			throw new TokenNotFoundException();
		}
		TokenMetadata tokenMetadata = tokenRecord.metadata;
		boolean nullPin = (pinAsBytes == null);
		// An empty PIN passes. Only lengths 1 to 3 count as too short. The upper limit depends on
		// the algorithm: 64 for algorithm 4, 8 for algorithm 1, none otherwise.
		boolean tooSmall = !nullPin &&  (pinAsBytes.length > 0 && pinAsBytes.length < 4);
		boolean tooLargeOTP = !nullPin &&  ( tokenMetadata.getAlgorithm() == 4 && (pinAsBytes.length > 64));
		boolean tooLargeBTC = !nullPin &&  ( tokenMetadata.getAlgorithm() == 1 && (pinAsBytes.length > 8));
		if ( tooSmall || tooLargeOTP || tooLargeBTC )
		{
			throw new InvalidPinLengthException();
		}				
		
	    //Now we check the characters allowed in the PIN for the token type
		
		int tokenType = tokenMetadata.getType();
		// Character rules by type: for type 33, algorithm 4 allows letters and digits, algorithm 1
		// allows digits only, and other algorithms are not checked. Type 31 always allows letters
		// and digits.
		if(tokenType == 33)
	    {
			boolean aesAlgorithm = (tokenMetadata.getAlgorithm() == 4);

			if(aesAlgorithm)
			{
				//PIN pattern is [0-9a-zA-Z]+
				if (!isAlphanumeric(pinAsBytes))
				{
					SecretData.destroy(pinAsBytes);
					throw new InvalidPinException();
				}
			}
			else {
				boolean securIDBTC = (tokenMetadata.getAlgorithm() == 1);
				if (securIDBTC) {
					//PIN pattern is [0-9]+
					if (!isAllDigits(pinAsBytes))
					{
						SecretData.destroy(pinAsBytes);
						throw new InvalidPinException();
					}
				}					
				
			}
	    }
		else if(tokenType == 31)
	    {
			//If it is a one-time password we check that there are only alphanumeric characters
	    	//PIN pattern is [0-9a-zA-Z]*
			if(!isAlphanumeric(pinAsBytes))
			{
			    SecretData.destroy(pinAsBytes);
			    throw new InvalidPinException();
			}        
	    }
	    
		int secondsLeft;
		int interval = tokenMetadata.getInterval();
		// A zero interval would divide by zero in the modulo below.
		if ( interval <= 0 )
		{
			throw new InvalidParameterException();
		}
		// Seconds left are counted within the day in milliseconds. For 90500 ms and an interval of
		// 60: 90500/1000=90, 90%60=30, 60-30=30. The result is always 1 to interval, never 0.
		secondsLeft = interval - (int) (((retrieveTime % (1000*60*60*24)) / 1000) % interval);
		
		
		SecretData tokenKey = tokenRecord.secret;
		if( 4 == tokenMetadata.getAlgorithm() ) {
			// The next tokencode is taken one interval ahead. An interval of 30 adds 30000 ms.
			long now = retrieveTime + (long)(isNextTCOtp?1:0)*tokenMetadata.getInterval()*1000L;

			AesCipher cipher = new AesCipher(tokenRecord);

			//Generate the code
			try {
				// Any failure in this block, checked or not, surfaces as a plain
				// SecurIDLibException.
				String shortOtp;
				// For type 31 the PIN text is put in front of a code computed with an empty PIN.
				// Other types hand the PIN to the cipher.
				if(31 == tokenType) {

					String shortOtpNoPin = computeShortOtp(cipher, now, new byte[] {});
					shortOtp = new String(pinAsBytes) + shortOtpNoPin;
				} else {
					shortOtp = computeShortOtp(cipher, now, pinAsBytes);
				}
				passCode = new Otp(shortOtp, secondsLeft);
			} catch(Exception e) {
				throw new SecurIDLibException(); 
			}			
		} else {
			int index = isNextTCOtp ? 1: 0;
			
			String pcode = generatePasscode(tokenKey, tokenMetadata, pin, index,
											retrieveTime);
			passCode = new Otp(pcode, secondsLeft);
		}		
		// Both the token key and the decrypted PIN are wiped once the passcode is built.
		tokenKey.erase();
		SecretData.destroy(pinAsBytes);
		return passCode;	
	}	
	
	/**
	 * This method is used to generate a digital signature of the transaction data.
	 * The token must use the AES algorithm; the caller has to input its pin 
	 * which is used for signing.
	 * @param tokenId the unique identifier of the token
	 * @param pin the PIN of the token
	 * @param plainTdp the unsigned Transaction data
	 * @return the signature in a raw byte array
	 * @throws CryptoInitializationException
	 * @throws DeviceIDInaccessibleException
	 * @throws TransactionSigningException
	 * @throws EncryptFailException
	 * @throws InvalidParameterException
	 * @throws TokenNotFoundException
	 * @throws DatabaseException
	 * @throws InvalidTxDataLengthException 
	 * @throws InvalidPinLengthException 
	 * @throws InvalidPinException 
	 */
			
	public final TransactionSignature generateSignature(String tokenId, SecretData pin, byte[] plainTdp)
			throws InvalidParameterException, DatabaseException, TokenNotFoundException, 
			EncryptFailException, DecryptFailException, CryptoInitializationException, 
			DeviceIDInaccessibleException, TransactionSigningException, 
			InvalidPinLengthException, InvalidPinException
	{				
		// An empty token id or empty transaction data is rejected before the PIN is decrypted.
		if(tokenId == null || plainTdp == null || tokenId.length() <= 0 || plainTdp.length <= 0)
			throw new InvalidParameterException();
		
		byte[] pinAsBytes = pin.decrypt();
		
		if(pinAsBytes == null) {
			throw new InvalidParameterException();
		}	
		

	    // An empty PIN is allowed. Lengths 1 to 3 and above 64 are rejected.
	    if ( pinAsBytes.length > 0 && pinAsBytes.length < 4 ) {
			throw new InvalidPinLengthException();
		}
	    if ( pinAsBytes.length > 64 ) {
	    	throw new InvalidPinLengthException();
		}
		
		int pinUtf8Length;
		try {
			// The UTF-8 form of pin.toString() is capped at 256 bytes.
			pinUtf8Length = pin.toString().getBytes("UTF-8").length;
		} catch (UnsupportedEncodingException e1) {
			throw new InvalidPinException();
		}
		if (pinUtf8Length > 256) {
			throw new InvalidPinException();
		}
		

		// Raw transaction data is limited to 2048 bytes, while the TDP path allows 4096.
		if (plainTdp.length > 2048) {
			throw new InvalidTxDataLengthException();
		}
		
		byte[] longSignature = null;		
		AesCipher cipher = null;
		
		// All input checks run before storage is touched.
		TokenEntry tokenRecord = getToken(tokenId);
		
		checkTransactionSupported(tokenRecord);
		
		cipher = new AesCipher(tokenRecord);
		
		// Now we sign the transaction
		longSignature = signWithPin(cipher, plainTdp, new String(pinAsBytes));
		
		// The record is written back only after a signature was produced. A signing failure throws
		// before this point.
		tokenStorage.updateToken(tokenId, tokenRecord);
		
		return new TransactionSignature(longSignature);		
	}
		
	/**
	 * This method is used to generate a TDP signature.
	 * The token must use the AES algorithm; the caller has to input its pin 
	 * which is used for signing.
	 * @param tokenId the unique identifier of the token
	 * @param pin the PIN of the token
	 * @param plainTdp a raw Tdp as a byte array
	 * @param txSigner the TransactionSigner implementation that provides the actual TDP to be signed
	 * @return the TDP signature (a raw byte array) 
	 * @throws TransactionSigningException 
	 * @throws CryptoInitializationException 
	 * @throws DeviceIDInaccessibleException 
	 * @throws DecryptFailException 
	 * @throws EncryptFailException 
	 * @throws TokenNotFoundException 
	 * @throws DatabaseException 
	 * @throws InvalidParameterException 
	 * @throws InvalidTdpLengthException 
	 * @throws InvalidPinException 
	 * @throws InvalidPinLengthException 
	 */
			
	public final TransactionSignature generateSignatureForTdp(String tokenId, SecretData pin, byte[] plainTdp, TransactionSigner txSigner)
			throws InvalidParameterException, DatabaseException,
			TokenNotFoundException, EncryptFailException, DecryptFailException,
			CryptoInitializationException, DeviceIDInaccessibleException,
			TransactionSigningException, InvalidPinLengthException, InvalidPinException {
		
		// Same input and PIN-length rules as generateSignature.
		if(tokenId == null || plainTdp == null || tokenId.length() <= 0 || plainTdp.length <= 0)
			throw new InvalidParameterException();
		
		byte[] pinAsBytes = pin.decrypt();
		
		if(pinAsBytes == null) {
			throw new InvalidParameterException();
		}	
		
		
	    if ( pinAsBytes.length > 0 && pinAsBytes.length < 4 ) {
			throw new InvalidPinLengthException();
		}
	    if ( pinAsBytes.length > 64 ) {
			throw new InvalidPinLengthException();
		}
		
		try {
			pin.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {
			throw new InvalidPinException();
		}

		// TDP input is limited to 4096 bytes.
		if (plainTdp.length > 4096) {
			throw new InvalidTdpLengthException();
		}
				
		
		String tokenPin = new String(pinAsBytes);
		byte[] longSignature = null;		
		AesCipher cipher = null;
		
		try {
			
			TokenEntry tokenRecord = getToken(tokenId);
			
			checkTransactionSupported(tokenRecord);
			
			cipher = new AesCipher(tokenRecord);
			
			// The signer is bound to the cipher, told to check the MAC and parsed (a bad MAC throws)
			// before signing, so signWithTdp sees a prepared signer.
			txSigner.setCipher(cipher);
			txSigner.markVerified();				
			txSigner.parse();
			
			longSignature = signWithTdp(cipher, tokenPin, txSigner);
			
			
			tokenStorage.updateToken(tokenId, tokenRecord);
			
		} catch(TokenNotFoundException e) {
			// Rethrown on its own so the catch-all below does not turn a missing token into a
			// signing error.
			throw new TokenNotFoundException();
		} catch(Exception e) {
			// Every other failure, including DatabaseException, becomes
			// TransactionSigningException and carries the original message.
			throw new TransactionSigningException("Error signing TDP: " + e.getMessage());
		}
		
		return new TransactionSignature(longSignature);		
	}
	
	
	/**
	 * This method is used to generate a map of signatures using the given transaction signer.
	 * @param tokenId the unique identifier of the token
	 * @param pin the PIN of the token
	 * @param txSigner the TransactionSigner implementation that provides the data to be signed
	 * @return a signature hash map keyed by name (raw byte arrays)
	 * @throws InvalidTokenOperationException 
	 * @throws TransactionSigningException 
	 * @throws CryptoInitializationException 
	 * @throws DeviceIDInaccessibleException 
	 * @throws DecryptFailException 
	 * @throws EncryptFailException 
	 * @throws TokenNotFoundException 
	 * @throws DatabaseException 
	 * @throws InvalidParameterException 
	 */
			
	public final HashMap<String, byte[]> generateSignatureMap(String tokenId, byte[] pin, TransactionSigner txSigner)
			throws InvalidParameterException, DatabaseException,
			TokenNotFoundException, EncryptFailException, DecryptFailException,
			CryptoInitializationException, DeviceIDInaccessibleException,
			TransactionSigningException, InvalidTokenOperationException {
		
		HashMap<String, byte[]> resMap = null;
		try {
			
			TokenEntry tokenRecord = getToken(tokenId);
			
			// A token on another algorithm is reported as InvalidTokenOperationException, before
			// checkTransactionSupported runs.
			if(tokenRecord.metadata.getAlgorithm() != 4)
				throw new InvalidTokenOperationException();
			
			checkTransactionSupported(tokenRecord);
			
			AesCipher cipher = new AesCipher(tokenRecord);
			resMap  = cipher.signMap(pin, txSigner);
		} catch (ProviderParameterException e) {
			throw new InvalidParameterException();
		} catch (ProviderTransactionException e) {
			throw new TransactionSigningException(e.getMessage());
		}
		return resMap;
	}
	
	
	/**
	 * Saves the token record passed in.
	 * @param tokenRecord the token record to save.
	 * @throws DecryptFailException 
	 * @throws EncryptFailException 
	 * @throws InvalidParameterException 
	 * @throws DatabaseException 
	 * @throws DeviceIDInaccessibleException 
	 * @throws CryptoInitializationException 
	 */
	
	public final void saveToken(TokenEntry tokenRecord)
			throws DecryptFailException, InvalidParameterException,
			DatabaseException, EncryptFailException, CryptoInitializationException, 
			DeviceIDInaccessibleException {
		
		// Missing storage is checked before the record, so with both missing DatabaseException
		// wins.
		if(tokenStorage == null) {
			throw new DatabaseException();
		}
		if(tokenRecord == null) {
			throw new InvalidParameterException();
		}
		tokenStorage.addToken(tokenRecord);
	}
	
	/**
	 * Finds and returns a previously saved token record
	 * matching the serial number passed in.
	 * @param tokenName Serial number from token to find.
	 * @return the token record loaded from the storage.
	 * @throws DatabaseException 
	 * @throws InvalidParameterException 
	 * @throws TokenNotFoundException 
	 * @throws EncryptFailException 
	 * @throws DecryptFailException 
	 * @throws CryptoInitializationException 
	 * @throws DeviceIDInaccessibleException 
	 */
	
	public final TokenEntry getToken(String tokenName)
			throws InvalidParameterException, DatabaseException,
			TokenNotFoundException, EncryptFailException, DecryptFailException,
			CryptoInitializationException, DeviceIDInaccessibleException{				
		// Storage is checked before the name, so an uninitialized client reports DatabaseException
		// even for an empty name.
		checkStorageInitialized();
		requireNonEmpty(tokenName);
		return tokenStorage.getToken(tokenName);
	}
	
	
	/**
	 * Finds and returns the metadata of a previously saved token
	 * matching the serial number passed in.
	 * @param tokenName Serial number from token to find.
	 * @return the metadata of the token.
	 * @throws DatabaseException 
	 * @throws InvalidParameterException 
	 * @throws TokenNotFoundException 
	 * @throws EncryptFailException 
	 * @throws DecryptFailException 
	 * @throws CryptoInitializationException 
	 * @throws DeviceIDInaccessibleException 
	 */
	public final TokenMetadata getTokenMetadata(String tokenName)
			throws InvalidParameterException, DatabaseException, 
			TokenNotFoundException, EncryptFailException, DecryptFailException,
			CryptoInitializationException, DeviceIDInaccessibleException {
		// The order here is the reverse of getToken: an empty name gives InvalidParameterException
		// first.
		requireNonEmpty(tokenName);
		checkStorageInitialized();		
		TokenEntry tokenRecord = getToken(tokenName);
		return tokenRecord.metadata;
	}
	
	/**
	 * 
	 * @throws DatabaseException if the storage has not been initialized 
	 * A client of the library must use the storage initialization interface before  
	 * performing any operation on tokens. 
	 */
	public final void checkStorageInitialized() throws DatabaseException {
		if(tokenStorage == null) {
			throw new DatabaseException();
		}
	}
}
