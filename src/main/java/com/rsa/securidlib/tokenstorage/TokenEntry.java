package com.rsa.securidlib.tokenstorage;

import com.rsa.securidlib.crypto.SecretData;
import com.rsa.securidlib.crypto.SecretSource;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.models.ITokenEntry;
import com.rsa.securidlib.models.ITokenMetadata;

/**
 * TokenEntry class is the container for a SecurID token. It contains SecretData and ITokenMetadata
 * 
 */
public final class TokenEntry implements ITokenEntry {

    /**
     * Both fields are public and may be replaced or set to null by callers, so the setters below
     * check metadata.
     */
    public SecretData secret;
    // all the token information except the secret is contained within the TokenMetadata object
    public TokenMetadata metadata;

    /**
     * TokenEntry constructor without birth date and transaction fields.
     * 
     * @param data
     *            the secret data of the token
     * @param nickname
     *            the nickname of the token
     * @param serialNumber
     *            the serial number of the token
     * @param expirationDate
     *            token expiration date
     * @param length
     *            Length of the passcode
     * @param intervalMinutes
     *            Number of minutes between token codes
     * @param mode
     *            the token mode
     * @param type
     *            the token type
     * @param deviceID
     *            The Device ID associated with the token
     * @throws InvalidParameterException
     */
    public TokenEntry(SecretData data, String nickname, String serialNumber, long expirationDate, int length,
            int intervalMinutes, int mode, int type, String deviceID) throws InvalidParameterException
    {
        // Defaults: birth date 0, algorithm 1, maxTxCount 0, txCount 0, lastTxTime 0, compliance
        // 0, disabled 0.
        this(data, nickname, serialNumber, 0, expirationDate, length, intervalMinutes, mode,
                type, deviceID, 1, 0, 0, 0L);
    }

    /**
     * TokenEntry constructor without birth date and transaction fields.
     * 
     * @param data
     *            the secret data of the token
     * @param nickname
     *            the nickname of the token
     * @param serialNumber
     *            the serial number of the token
     * @param expirationDate
     *            token expiration date
     * @param length
     *            Length of the passcode
     * @param intervalMinutes
     *            Number of minutes between token codes
     * @param mode
     *            the token mode
     * @param type
     *            the token type
     * @param deviceID
     *            The Device ID associated with the token
     * @param compliance
     *            The deviceCompliance value associated with the token
     * @throws InvalidParameterException
     */
    public TokenEntry(SecretData data, String nickname, String serialNumber, long expirationDate, int length,
            int intervalMinutes, int mode, int type, String deviceID, int compliance) throws InvalidParameterException
    {
        // Same defaults as the constructor above, except that compliance is taken from the caller.
        this(data, nickname, serialNumber, 0, expirationDate, length, intervalMinutes, mode,
                type, deviceID, 1, 0, 0, 0, compliance, 0);
    }

    /**
     * TokenEntry constructor with birth date and transaction fields
     * 
     * @param data
     *            the secret data of the token
     * @param nickname
     *            the nickname of the token
     * @param serialNumber
     *            the serial number of the token
     * @param birthDate
     *            token birth date
     * @param expirationDate
     *            token expiration date
     * @param tokenLength
     *            Length of the passcode
     * @param intervalMinutes
     *            Number of minutes between token codes
     * @param tokenMode
     *            the token mode
     * @param tokenType
     *            the token type
     * @param deviceID
     *            The Device ID associated with the token
     * @throws InvalidParameterException
     */
    public TokenEntry(SecretData data, String nickname, String serialNumber,
            long birthDate, long expirationDate, int tokenLength, int intervalMinutes, int tokenMode,
            int tokenType, String deviceID, int algorithm, int maxTxCount,
            int txCount, long lastTxTime) throws InvalidParameterException
    {
       // Compliance and disabled default to 0.
       this(data, nickname, serialNumber, birthDate, expirationDate, tokenLength, intervalMinutes, tokenMode, tokenType, deviceID, algorithm, maxTxCount, txCount, lastTxTime, 0, 0);
    }
    
    public TokenEntry(SecretData data, String nickname, String serialNumber,
            long birthDate, long expirationDate, int tokenLength, int intervalMinutes, int tokenMode,
            int tokenType, String deviceID, int algorithm, int maxTxCount,
            int txCount, long lastTxTime, int compliance, int disabled) throws InvalidParameterException
    {
        // The TokenMetadata constructor does no checks of its own, so this is where null secret,
        // nickname, serial number or device ID is refused.
        if (data == null || nickname == null || serialNumber == null || deviceID == null) {
            throw new InvalidParameterException();
        }
        this.secret = data;
        this.metadata = new TokenMetadata(nickname, serialNumber, birthDate, expirationDate, tokenLength, intervalMinutes,
                tokenMode, tokenType, deviceID, algorithm, maxTxCount,
                txCount, lastTxTime, compliance, disabled);
    }

    /**
     * Has the same arity as the txCount overload. The types of the last three arguments (int
     * maxTxCount, long, int) select this one over (int, int, long).
     */
    public TokenEntry(SecretData data, String nickname, String serialNumber,
            long birthDate, long expirationDate, int tokenLength, int intervalMinutes, int tokenMode,
            int tokenType, String deviceID, int algorithm, int maxTxCount,
            long lastTxTime, int compliance) throws InvalidParameterException
    {
       // txCount always starts at 0 here.
       this(data, nickname, serialNumber, birthDate, expirationDate, tokenLength, intervalMinutes, tokenMode, tokenType, deviceID, algorithm, maxTxCount, 0, lastTxTime, compliance,0);
    }
    
    @Override
    public final ITokenMetadata getMetadata() {
        return metadata;
    }

    @Override
    public final SecretSource getSecret() {
        return secret;
    }

    /**
     * Changes only the in-memory metadata. It does nothing when metadata has been set to null.
     */
    @Override
    public final void setTxCount(int transactioncount) {
        if (metadata != null) {
            metadata.txCount = transactioncount;
        }
    }

    @Override
    public final void setLastTxTime(long lastTransactionTime) {
        if (metadata != null) {
            metadata.lastTxTime = lastTransactionTime;
        }
        
    }
}
