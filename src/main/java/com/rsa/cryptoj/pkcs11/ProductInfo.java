/*
 * Supplies the version string for the provider description.
 */
package com.rsa.cryptoj.pkcs11;

/**
 * The version the provider reports in its default description.
 */
final class ProductInfo {

    private static final String BUILD_VERSION = "1.0-SNAPSHOT";

    private ProductInfo() {
    }

    /**
     * The version this source was built as.
     */
    static String getVersion() {
        // The result is the constant prefixed with "Version ".
        return "Version " + BUILD_VERSION;
    }
}
