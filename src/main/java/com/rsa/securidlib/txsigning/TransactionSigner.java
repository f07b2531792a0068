package com.rsa.securidlib.txsigning;

import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.util.keys.CipherKey;

import java.util.Date;

/**
 * A parsed transaction data package; after markVerified, parse checks its MAC with the key given
 * to setCipher and may reject invalid input. getPackageBytes and getKeyDate may throw any Exception.
 */
public interface TransactionSigner {
    public void markVerified();
    public String getKeyTime();
    public byte[] getPackageBytes() throws Exception;
    public String getSerialNumber();
    public String getPayloadName();
    public Date getKeyDate() throws Exception;
    public String getVersion();
    public String getEncryptedData();
    public String getInitVector();
    public void parse() throws InvalidParameterException;
    public void setCipher(CipherKey key);
}
