/*
 * Holds one provider service as a type and algorithm pair, fixed at construction.
 */
package com.rsa.cryptoj.pkcs11;

/**
 * One service a provider offers: its type (such as "HardwareStore") and algorithm.
 */
public final class ProviderEntry {

    private final String type;
    private final String algorithm;

    public ProviderEntry(String type, String algorithm) {
        this.type = type;
        this.algorithm = algorithm;
    }
}
