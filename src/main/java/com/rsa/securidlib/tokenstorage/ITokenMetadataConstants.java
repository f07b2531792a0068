package com.rsa.securidlib.tokenstorage;

/**
 * Marks the classes that carry token metadata.
 */
public interface ITokenMetadataConstants {
}
