/*
 * A stored token: metadata and secret are read through getters, while only the transaction count
 * and last transaction time can be set.
 */
package com.rsa.securidlib.models;

import com.rsa.securidlib.crypto.SecretSource;

/**
 * A token: its metadata, its protected secret and the transaction counters that change with use.
 */
public interface ITokenEntry {
    ITokenMetadata getMetadata();

    SecretSource getSecret();

    void setTxCount(int transactioncount);

    void setLastTxTime(long lastTransactionTime);
}
