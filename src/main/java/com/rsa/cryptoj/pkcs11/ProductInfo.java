package com.rsa.cryptoj.pkcs11;

/**
 * The version the provider reports in its default description.
 */
final class ProductInfo {

    private static final String BUILD_VERSION = "1.0-SNAPSHOT";

    private ProductInfo() {
    }

    /**
     * The implementation version from the package's manifest, or the version this source was built
     * as when the classes run outside a jar.
     */
    static String getVersion() {
        String version = ProductInfo.class.getPackage().getImplementationVersion();
        return "Version " + (version != null ? version : BUILD_VERSION);
    }
}
