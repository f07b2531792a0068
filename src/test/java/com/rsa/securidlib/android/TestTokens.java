/*
 * Lets each Robolectric test start as a new process would. resetProcessState clears the library's
 * static singletons and cached keys by reflection. newLibrary calls it before constructing
 * AndroidSecurIDLib, so no key or database handle from an earlier test's context carries over. The
 * save helpers build a TokenEntry and store it through SecurIdClient.
 */
package com.rsa.securidlib.android;

import android.content.Context;

import com.rsa.securidlib.SecurIdClient;
import com.rsa.securidlib.android.datastore.AppSettings;
import com.rsa.securidlib.android.datastore.TokenDatabase;
import com.rsa.securidlib.android.datastore.DatabaseKeyManager;
import com.rsa.securidlib.android.deviceid.DeviceIdProvider;
import com.rsa.securidlib.crypto.SecretData;
import com.rsa.securidlib.tokenstorage.TokenEntry;

import java.lang.reflect.Field;

import standin.AndroidKeyStoreProvider;
import standin.JsafeJceProvider;

/**
 * Host part for tests: Robolectric gives each test a new context, but the library's singletons
 * keep the previous test's context and keys. newLibrary drops them first.
 */
public final class TestTokens {
    /**
     * Expiry in milliseconds since the epoch, far past any test run.
     */
    public static final long YEAR_2100 = 4102444800000L;

    /** Forgets the singletons' state, installs the provider stand-ins, opens a library. */
    public static AndroidSecurIDLib newLibrary(Context context, String password) throws Exception {
        resetProcessState();
        return new AndroidSecurIDLib(context, password);
    }

    /** As a new process would start: no open database, settings, keys, storage or device ids. */
    public static void resetProcessState() throws Exception {
        AndroidKeyStoreProvider.install();
        JsafeJceProvider.install();
        // Each field is set to null through setStatic. A renamed field makes getDeclaredField
        // throw NoSuchFieldException, so every test fails at setup.
        setStatic(TokenDatabase.class, "instance", null);
        setStatic(AppSettings.class, "instance", null);
        for (String name : new String[] {"devIdValue", "deviceId", "macAddress", "serialNumber"}) {
            setStatic(DeviceIdProvider.class, name, null);
        }
        DatabaseKeyManager.clearCachedKey();
        DatabaseKeyManager.clearMasterKey();
        // tokenStorage is cleared along with the static fields, because the SecurIdClient instance
        // outlives each test.
        SecurIdClient.getInstance().tokenStorage = null;
    }

    /** Stores an 8-digit, 60-second token that expires in 2100 through SecurIdClient.saveToken. */
    public static TokenEntry save(String serial, String nickname, byte[] seed) throws Exception {
        // The seed is cloned, so the caller's array and the stored entry never share one array.
        TokenEntry entry = new TokenEntry(new SecretData(seed.clone()), nickname, serial, YEAR_2100, 8, 60, 0, 0, "");
        SecurIdClient.getInstance().saveToken(entry);
        return entry;
    }

    /** Stores a token of the given form through SecurIdClient.saveToken. */
    static void save(String serial, byte[] seed, int digits, int interval, int type, int algorithm, long expiry)
            throws Exception {
        SecurIdClient.getInstance().saveToken(new TokenEntry(new SecretData(seed.clone()), "n", serial, 0, expiry,
                digits, interval, 0, type, "", algorithm, 0, 0, 0L));
    }

    /**
     * field.set with a null target works only for static fields. setAccessible lets it write
     * fields that are not public.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
