/*
 * Reads PKCS#11 provider settings from a properties source and caches one immutable configuration
 * per config-file key. load first checks the cache under the class lock. On a miss it reads
 * properties from the given stream, or from the file at configFile when the stream is null, then
 * builds an instance and caches it. evict drops an entry so the next load reads again. The
 * constructor rejects a null library path, so every cached instance has one.
 */
package com.rsa.cryptoj.pkcs11;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class PKCS11Config {

    private static final String LOAD_ERROR = "Error loading PKCS11 configuration.";
    /**
     * Used when the properties lack a description key, and it always starts with the product
     * version string.
     */
    private static final String DEFAULT_DESCRIPTION = ProductInfo.getVersion() + ", " +
            "Example Corp. JsafeJCE PKCS#11 Security Provider (implements RSA, DSA; AES; MD5, SHA1, " +
            "SHA224, SHA256, SHA384, SHA512; HMAC-MD5, HMAC-SHA1; RNG)";
    /**
     * Keyed by the configFile string. An entry stays until evict is called for that key. Guarded
     * by the class lock that load and evict hold.
     */
    private static final Map<String, PKCS11Config> CACHE = new HashMap<String, PKCS11Config>();

    private final String name;
    private final String libraryPath;
    private final String description;
    private final String tokenLabel;

    public PKCS11Config(String name, String libraryPath, String description, String tokenLabel) {
        validateLibraryPath(libraryPath);
        this.name = name;
        this.libraryPath = libraryPath;
        this.description = description;
        this.tokenLabel = tokenLabel;
    }

    /**
     * A cache hit returns before input is touched, so a caller's stream stays open in that case.
     * On a miss the finally block closes the stream, whether it was passed in or opened here.
     */
    public static synchronized PKCS11Config load(String configFile, InputStream input) {
        PKCS11Config config = CACHE.get(configFile);
        if (config != null) {
            // Return the cached configuration.
            return config;
        }

        // Load a new configuration.
        Properties loader = new Properties();
        try {
            if (input == null) {
                input = new FileInputStream(configFile);
            }
            loader.load(input);
        } catch (FileNotFoundException fnfe) {
            // A missing file and a read failure both surface as IllegalArgumentException with the
            // cause attached.
            throw new IllegalArgumentException(LOAD_ERROR, fnfe);
        } catch (IOException ioe) {
            throw new IllegalArgumentException(LOAD_ERROR, ioe);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ioe) {
                    // Best efforts... do nothing.
                }
            }
        }

        // For missing keys, name becomes empty, description falls back to DEFAULT_DESCRIPTION and
        // tokenLabel stays null. A missing library key makes the constructor throw, so nothing is
        // cached for that key.
        config = new PKCS11Config(loader.getProperty("name", ""),
                                  loader.getProperty("library"),
                                  loader.getProperty("description", DEFAULT_DESCRIPTION),
                                  loader.getProperty("tokenLabel"));

        // The cache key is configFile even when a stream was supplied, so a later load with the
        // same key returns this instance whatever stream it passes.
        CACHE.put(configFile, config);
        return config;
    }

    public static synchronized void evict(String configFile) {
        CACHE.remove(configFile);
    }

    private void validateLibraryPath(String libraryPath) {
        if (libraryPath == null) {
            throw new IllegalArgumentException("Attributes libraryPath must be set.");
        }
    }

    public String getName() {
        return name;
    }

    public String getLibraryPath() {
        return libraryPath;
    }

    public String getDescription() {
        return description;
    }

    public String getTokenLabel() {
        return tokenLabel;
    }

}
