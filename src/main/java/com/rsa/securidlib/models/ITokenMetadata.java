/*
 * Getters for a token's stored fields, plus two life checks that take the moment to test, cTime,
 * from the caller instead of reading the clock.
 */
package com.rsa.securidlib.models;

/**
 * Read-only view of every field of a token except its secret.
 */
public interface ITokenMetadata {
    int getAlgorithm();

    long getBirthDate();

    String getDeviceBindingData();

    long getExpirationDate();

    int getInterval();

    long getLastTxTime();

    int getLength();

    int getMaxTxCount();

    int getMode();

    String getNickname();

    String getSerialNumber();

    int getTxCount();

    int getType();

    boolean isTokenAlive(long cTime);

    boolean isTokenExpired(long cTime);
}
