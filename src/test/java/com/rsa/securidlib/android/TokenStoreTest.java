/*
 * Robolectric tests of the token store behind AndroidSecurIDLib. setUp resets the process-wide
 * state before each test. Each test then opens a library through TestTokens and saves tokens
 * through SecurIdClient. It checks both the library's answers and the raw SQLite tables, read
 * through the same TokenDatabase singleton. The cases cover password wrapping of the database key,
 * serial and nickname rules, detection of edited rows, reset, and the upgrade of a version 1
 * database built by writeVersionOneDatabase.
 */
package com.rsa.securidlib.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rsa.securidlib.SecurIdClient;
import com.rsa.securidlib.android.datastore.AppSettings;
import com.rsa.securidlib.android.datastore.TokenDatabase;
import com.rsa.securidlib.android.datastore.DatabaseKeyManager;
import com.rsa.securidlib.android.deviceid.DeviceIdProvider;
import com.rsa.securidlib.android.crypto.DeviceBoundCipher;
import com.rsa.securidlib.ctf.CtfTestWriter;
import com.rsa.securidlib.crypto.provider.CryptoRouter;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPasswordException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.sdtid.CipherFactory;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TokenStoreTest {
    /**
     * Sixteen ASCII bytes, one AES block; tests read the stored secret back and compare it with
     * this array.
     */
    private static final byte[] SEED = "my own 16B seed!".getBytes(StandardCharsets.US_ASCII);
    /**
     * Cached into AppSettings in the upgrade tests; writeVersionOneDatabase encrypts the legacy
     * database key with its UTF-8 bytes.
     */
    private static final String IMEI = "352099001761481";

    private Context context;

    @Before
    public void setUp() throws Exception {
        // The reset comes before getApplication, so nothing the singletons kept from the previous
        // test's context is reused.
        TestTokens.resetProcessState();
        context = RuntimeEnvironment.getApplication();
    }



    /**
     * getTokenList returns an Enumeration, and Collections.list copies it into a list for size and
     * index checks.
     */
    private static List<TokenMetadata> list(AndroidSecurIDLib lib) throws Exception {
        return Collections.list(lib.getTokenList());
    }

    private SQLiteDatabase db() {
        return TokenDatabase.getInstance(context).getWritableDatabase();
    }

    /**
     * Reads one column of the first datas row and expects a row to exist: on an empty table the
     * cursor stands on no row and the read throws. Column 2 is asserted as {0} with no password
     * and as {1} once a password wraps the key.
     */
    private byte[] datasColumn(int column) {
        try (Cursor c = db().query("datas", null, null, null, null, null, null)) {
            c.moveToFirst();
            return c.isNull(column) ? null : c.getBlob(column);
        }
    }

    /**
     * With a null password the library installs a CryptoRouter delegate, sets keystore version 1
     * and writes flag 0. The later constructors show that a password changes that flag and that
     * only the right one opens the store.
     */
    @Test
    public void constructorsOpenTheStoreUnderTheKeystoreKeyAndPassword() throws Exception {
        AndroidSecurIDLib lib = TestTokens.newLibrary(context, null);
        assertTrue(CryptoRouter.getInstance().hasDelegate());
        assertEquals(1, AppSettings.getInstance(context).getKeystoreVersion());
        assertArrayEquals(new byte[] {0}, datasColumn(2));
        TestTokens.save("000123456789", "Mine", SEED);

        // A byte[] password wraps the database key; its Base64 form is the same password.
        lib = new AndroidSecurIDLib(context, "pass".getBytes(StandardCharsets.US_ASCII));
        assertArrayEquals(new byte[] {1}, datasColumn(2));
        lib = new AndroidSecurIDLib(context, "cGFzcw==");
        assertEquals("Mine", list(lib).get(0).getNickname());
        assertArrayEquals(SEED, SecurIdClient.getInstance().getToken("000123456789").secret.decrypt());

        // A wrong password fails at construction with DecryptFailException.
        assertThrows(DecryptFailException.class, () -> new AndroidSecurIDLib(context, "not the password"));
    }

    @Test
    public void listRenameDisableAndDeleteStoredTokens() throws Exception {
        AndroidSecurIDLib lib = TestTokens.newLibrary(context, "pw");
        TestTokens.save("000000000001", "First", SEED);
        TestTokens.save("000000000002", "Second", SEED);
        assertEquals(2, list(lib).size());

        lib.setTokenNickname("000000000001", "  Work  ");
        lib.disableToken("000000000002");
        for (TokenMetadata m : list(lib)) {
            if (m.getSerialNumber().equals("000000000001")) assertEquals("Work", m.getNickname());
            else assertEquals(1, m.getDisabled());
        }

        lib.deleteToken("000000000002");
        assertEquals(1, list(lib).size());
        // A second delete of the same serial, and a disable of a serial never saved, both report
        // TokenNotFoundException.
        assertThrows(TokenNotFoundException.class, () -> lib.deleteToken("000000000002"));
        assertThrows(TokenNotFoundException.class, () -> lib.disableToken("000000000003"));
    }

    @Test
    public void serialNumbersMustBeOneToTwelveDigits() throws Exception {
        AndroidSecurIDLib lib = TestTokens.newLibrary(context, null);
        TestTokens.save("000000000001", "First", SEED);
        // Rejected forms are a letter among digits, thirteen digits, the empty string, and twelve
        // characters ending in a letter. Each one fails with InvalidParameterException even though
        // a valid token exists.
        assertThrows(InvalidParameterException.class, () -> lib.deleteToken("12a4"));
        assertThrows(InvalidParameterException.class, () -> lib.deleteToken("1234567890123"));
        assertThrows(InvalidParameterException.class, () -> lib.disableToken(""));
        assertThrows(InvalidParameterException.class, () -> lib.setTokenNickname("00000000000x", "Name"));
    }

    @Test
    public void nicknamesAreTrimmedAndOneToThirtyTwoLong() throws Exception {
        AndroidSecurIDLib lib = TestTokens.newLibrary(context, null);
        TestTokens.save("000000000001", "First", SEED);
        // A name of only spaces trims to nothing and is refused.
        assertThrows(InvalidParameterException.class, () -> lib.setTokenNickname("000000000001", "   "));
        String name33 = "123456789012345678901234567890123";
        assertThrows(InvalidParameterException.class, () -> lib.setTokenNickname("000000000001", name33));
        // substring(1) leaves 32 characters. With a space on each side the name is 34 long but
        // accepted, so the limit applies after trimming.
        lib.setTokenNickname("000000000001", " " + name33.substring(1) + " ");
        assertEquals(name33.substring(1), list(lib).get(0).getNickname());
    }

    @Test
    public void aChangedRowIsRefused() throws Exception {
        AndroidSecurIDLib lib = TestTokens.newLibrary(context, null);
        TestTokens.save("000000000001", "First", SEED);
        ContentValues changed = new ContentValues();
        // PRNLENGTH is changed in SQL, around the library. The next list then fails with
        // DecryptFailException, so rows are checked when read.
        changed.put("PRNLENGTH", 6);
        db().update("tokens", changed, null, null);
        assertThrows(DecryptFailException.class, () -> list(lib));
    }

    @Test
    public void passwordChangesKeepTokensReadable() throws Exception {
        AndroidSecurIDLib lib = TestTokens.newLibrary(context, "old");
        TestTokens.save("000000000001", "First", SEED);

        // A wrong old password gives InvalidPasswordException, and "old" stays in force for the
        // next call.
        assertThrows(InvalidPasswordException.class, () -> lib.updatePasswordKey("wrong", "new"));
        // The byte[] form takes the Base64 of the bytes: "cGFzcw==" is "pass".
        lib.updatePasswordKey("old", "cGFzcw==");
        assertEquals(1, list(lib).size());
        byte[] newBytes = "newer".getBytes(StandardCharsets.US_ASCII);
        lib.updatePasswordKey("pass".getBytes(StandardCharsets.US_ASCII), newBytes);
        assertEquals(1, list(lib).size());

        // Without the password key in memory the store cannot be read; the new password opens it.
        lib.clearPasswordKey();
        assertThrows(DecryptFailException.class, () -> list(lib));
        assertThrows(DecryptFailException.class, () -> new AndroidSecurIDLib(context, "old"));
        AndroidSecurIDLib reopened = new AndroidSecurIDLib(context, newBytes);
        assertEquals("First", list(reopened).get(0).getNickname());

        // Removing the password leaves the key under the keystore only.
        reopened.updatePasswordKey(newBytes, null);
        // Flag 0 again after the password is removed, and the tokens still list.
        assertArrayEquals(new byte[] {0}, datasColumn(2));
        assertEquals(1, list(reopened).size());
    }

    @Test
    public void anotherInstallDerivesAnotherKeyFromTheSamePassword() throws Exception {
        TestTokens.newLibrary(context, "pw");
        byte[] first = DatabaseKeyManager.getMasterKey();
        // The handle is closed before the file is deleted, and the preferences are cleared, so the
        // second newLibrary finds no trace of the first install.
        TokenDatabase.getInstance(context).close();
        context.deleteDatabase("securidDB");
        AppSettings.getInstance(context).getPreferences().edit().clear().commit();
        TestTokens.newLibrary(context, "pw");
        // The same password gives a different master key, so the key is not derived from the
        // password alone.
        assertFalse(Arrays.equals(first, DatabaseKeyManager.getMasterKey()));
    }

    @Test
    public void failedCallsLeaveNoStoreKeyInMemory() throws Exception {
        AndroidSecurIDLib lib = TestTokens.newLibrary(context, "pw");
        // Saved with 6 digits, interval 60, type 31 and algorithm 1, under the same serial that
        // the unbound CTF below names.
        TestTokens.save("000000000001", SEED, 6, 60, 31, 1, TestTokens.YEAR_2100);
        String ctf = CtfTestWriter.shortUrl("000000000001", SEED, "ctf pass", null, 16000);
        // Each call is expected to fail: PIN bytes with a non-digit, an unknown serial for getOtp
        // and setTokenNickname, and a CTF import.
        ThrowingRunnable[] failing = {
                () -> lib.getOtp("000000000001", "12-4".getBytes()),
                () -> lib.getOtp("000000000009", new byte[0]),
                () -> lib.setTokenNickname("000000000009", "Name"),
                () -> lib.importTokenFromCtf(ctf, "ctf pass".getBytes())};
        for (ThrowingRunnable call : failing) {
            // Constructing with "pw" loads the store key again, so each round starts with it in
            // memory.
            new AndroidSecurIDLib(context, "pw");
            assertThrows(SecurIDLibException.class, call);
            lib.clearPasswordKey();
            // After the failed call and clearPasswordKey, reading must fail, so no copy of the key
            // is left in memory.
            assertThrows(DecryptFailException.class, () -> list(lib));
        }
    }

    @Test
    public void resetRemovesTokensAndMakesNewKeys() throws Exception {
        AndroidSecurIDLib lib = TestTokens.newLibrary(context, null);
        TestTokens.save("000000000001", "First", SEED);
        byte[] oldKey = datasColumn(0);

        // reset is static and takes only the context; the existing lib instance is then used on
        // the new store.
        AndroidSecurIDLib.reset(context);
        assertEquals(0, list(lib).size());
        // The bytes become ISO-8859-1 strings, one char per byte, because assertNotEquals on two
        // arrays would compare references, not contents.
        assertNotEquals(new String(oldKey, StandardCharsets.ISO_8859_1),
                new String(datasColumn(0), StandardCharsets.ISO_8859_1));
        TestTokens.save("000000000001", "Again", SEED);
        assertEquals("Again", list(lib).get(0).getNickname());
    }

    @Test
    public void deviceIdAndLibraryInfo() throws Exception {
        AndroidSecurIDLib lib = TestTokens.newLibrary(context, null);
        String id = lib.getDeviceId();
        assertTrue(id, id.matches("[0-9A-F]{24}"));
        assertEquals(id, lib.getDeviceId());
        assertEquals("2.7.1", lib.getLibraryInfo());
    }

    /** Writes a version 1 database: the key under IMEI in one DATAVALUE column, the old token table. */
    private void writeVersionOneDatabase() throws Exception {
        // Starts from a cleared state. With no library constructed there may be no CryptoRouter
        // delegate, so one bound to this device is set before anything is encrypted.
        TestTokens.resetProcessState();
        CryptoRouter router = CryptoRouter.getInstance();
        if (!router.hasDelegate()) {
            router.setDelegate(new DeviceBoundCipher(context, new DeviceIdProvider(context),
                    CipherFactory.Mode.CBC, CipherFactory.Padding.PKCS5Padding));
        }
        byte[] dbKey = "legacy db key 16".getBytes(StandardCharsets.US_ASCII);
        // The databases directory may not exist yet, and openOrCreateDatabase needs it.
        context.getDatabasePath("securidDB").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("securidDB"), null);
        // A datas table with only the DATAVALUE column, unlike the three columns that datasColumn
        // reads in the current layout.
        old.execSQL("create table datas (DATAVALUE blob null)");
        ContentValues key = new ContentValues();
        key.put("DATAVALUE", router.encrypt(dbKey, IMEI.getBytes(StandardCharsets.UTF_8)));
        old.insert("datas", null, key);
        old.execSQL("create table tokens (SERIALNUMBER text primary key not null, NICKNAME text not null,"
                + " EXPIRATIONDATE text not null, PINTYPE integer not null, PRNPERIOD integer not null,"
                + " PRNLENGTH integer not null, ROOTSEED blob not null, OTPMODE integer not null,"
                + " DEVICEBINDINGDATA text not null, TOKENHASH blob not null)");
        // EXPIRATIONDATE is a text column bound with the long expiry. The seed is encrypted under
        // the legacy key, and TOKENHASH is a single zero byte.
        old.execSQL("insert into tokens values ('000000000777', 'Old', ?, 0, 60, 8, ?, 0, '', x'00')",
                new Object[] {TestTokens.YEAR_2100, router.encrypt(SEED, dbKey)});
        // Version 1 is what makes the next open run the upgrade.
        old.setVersion(1);
        old.close();
    }

    /**
     * A version 1 database with the IMEI cached. Opening it rebuilds both tables and moves the key
     * under the keystore.
     */
    @Test
    public void upgradeFromVersionOneMovesTheLegacyKeyToTheKeystore() throws Exception {
        writeVersionOneDatabase();
        // The IMEI is cached before the constructor runs, since the upgrade decrypts the legacy
        // key with it.
        AppSettings.getInstance(context).setCachedSetting(AppSettings.SettingType.IMEI, IMEI);

        AndroidSecurIDLib lib = new AndroidSecurIDLib(context);
        assertEquals(1, AppSettings.getInstance(context).getKeystoreVersion());
        assertArrayEquals(new byte[] {0}, datasColumn(2));
        TokenMetadata token = list(lib).get(0);
        assertEquals("Old", token.getNickname());
        // The old table has no algorithm column; after the upgrade the token reports 1.
        assertEquals(1, token.getAlgorithm());
        assertArrayEquals(SEED, SecurIdClient.getInstance().getToken("000000000777").secret.decrypt());
    }

    /**
     * While the IMEI the old key is stored under is not known, re-encrypting the tokens fails: the
     * whole upgrade rolls back and runs again once the IMEI is known.
     */
    @Test
    public void aFailedUpgradeRollsBackAndRunsAgainAtTheNextOpen() throws Exception {
        writeVersionOneDatabase();
        // Without the IMEI the open fails and the version stays 1, so no half-upgraded schema is
        // left.
        assertThrows(DecryptFailException.class, () -> new AndroidSecurIDLib(context));
        assertEquals(1, db().getVersion());

        AppSettings.getInstance(context).setCachedSetting(AppSettings.SettingType.IMEI, IMEI);
        // Drops whatever the failed open left in the singletons before the retry.
        TestTokens.resetProcessState();
        AndroidSecurIDLib lib = new AndroidSecurIDLib(context);
        assertEquals("Old", list(lib).get(0).getNickname());
    }
}
