package com.rsa.securidlib.tokenstorage;

import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;

import java.util.Enumeration;

/**
 * TokenStore is used to manage stored token entries.
 */
public interface TokenStore {

    /**
     * Lists the tokens of the TokenStore.
     * @return the Enumeration of the tokens
     */
    public Enumeration listTokens() throws InvalidParameterException, DatabaseException, EncryptFailException, DecryptFailException, CryptoInitializationException, DeviceIDInaccessibleException;

    /**
     * addToken adds an already created TokenEntry to the store
     * @param oneTokenEntry
     * @throws InvalidParameterException 
     * @throws EncryptFailException 
     * @throws DecryptFailException 
     * @throws DatabaseException 
     * @throws CryptoInitializationException 
     * @throws DeviceIDInaccessibleException 
     */
    public void addToken(TokenEntry oneTokenEntry) throws InvalidParameterException, DatabaseException, DecryptFailException, EncryptFailException, CryptoInitializationException, DeviceIDInaccessibleException;

    /**
     * deleteToken deletes the token with the passed in key from the token store
     * @param keyObject
     * @throws InvalidParameterException 
     * @throws TokenNotFoundException 
     * @throws DatabaseException 
     */
    public void deleteToken(Object keyObject) throws InvalidParameterException, TokenNotFoundException, DatabaseException;

    /**
     * updateToken updates the token stored with the passed in key
     * @param keyObject
     * @param oneEntry 
     * @throws InvalidParameterException 
     * @throws CryptoInitializationException 
     * @throws DecryptFailException 
     * @throws EncryptFailException 
     * @throws DatabaseException 
     * @throws TokenNotFoundException 
     * @throws DeviceIDInaccessibleException 
     */
    public void updateToken(Object keyObject, TokenEntry oneEntry) throws InvalidParameterException, TokenNotFoundException, DatabaseException, EncryptFailException, DecryptFailException, CryptoInitializationException, DeviceIDInaccessibleException;
    
    /**
     * getToken retrieves the token with the key matching keyObject
     * @param keyObject Key object which implementation-defined per token store
     * @return the token entry containing the secret and metadata corresponding to keyObject
     * @throws InvalidParameterException 
     * @throws CryptoInitializationException 
     * @throws DecryptFailException 
     * @throws DatabaseException 
     * @throws EncryptFailException 
     * @throws TokenNotFoundException 
     * @throws DeviceIDInaccessibleException 
     */
    public TokenEntry getToken(Object keyObject) throws InvalidParameterException, TokenNotFoundException, DatabaseException, EncryptFailException, DecryptFailException, CryptoInitializationException, DeviceIDInaccessibleException;
    
}
