// Stands in for the crypto library's module: the source of the builders of its crypto objects.
package com.rsa.crypto;

public interface CryptoModule {

    KeyBuilder getKeyBuilder();
}
