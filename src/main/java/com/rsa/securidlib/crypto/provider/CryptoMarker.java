package com.rsa.securidlib.crypto.provider;

/**
 * Marker interface without members.
 * 
 */
public interface CryptoMarker {
}
