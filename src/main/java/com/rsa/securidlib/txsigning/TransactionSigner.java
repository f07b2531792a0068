package com.rsa.securidlib.txsigning;

import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.security.crypto.CipherKey;

import java.util.Date;

/**
 * Signs transaction data with the key given to setKey. prepare may reject invalid input, and
 * getSignature and getTimestamp may throw any Exception.
 */
public interface TransactionSigner {
    public void clear();
    public String getAccountId();
    public byte[] getSignature() throws Exception;
    public String getSerialNumber();
    public String getStatus();
    public Date getTimestamp() throws Exception;
    public String getTokenType();
    public String getTransactionData();
    public String getUserId();
    public void prepare() throws InvalidParameterException;
    public void setKey(CipherKey key);
}
