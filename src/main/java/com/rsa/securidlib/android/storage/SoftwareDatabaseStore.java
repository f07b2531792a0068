/*
 * Keeps the database secret recoverable as long as at least one cached device identifier still
 * matches the value it had when the secret was stored. saveNewKey creates a secret, and
 * encryptAndSave writes one copy per identifier column. decrypt tries the columns in ID_TYPES
 * order, and migrateLegacyKey reads with whichever identifier still works and then rewrites every
 * column under the identifiers cached now. All encryption goes through CryptoRouter, and the row
 * itself goes through the inherited loadRecord and saveRecord.
 */
package com.rsa.securidlib.android.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.rsa.securidlib.android.datastore.AppSettings;
import com.rsa.securidlib.android.deviceid.DeviceIdProvider;
import com.rsa.securidlib.crypto.SecretData;
import com.rsa.securidlib.crypto.provider.CryptoRouter;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * The store of versions before the keystore: the secret is kept in the datas row once per device
 * identifier cached in AppSettings, each copy encrypted under that identifier. Columns 0 to 3 hold
 * the copies under the IMEI, MAC, alternate IMEI and serial; a blob flag records which are set.
 */
public class SoftwareDatabaseStore extends BaseDatabaseStore {

    // Setting type of each datas column, in column order
    private static final int[] ID_TYPES = new int[]{
            AppSettings.SettingType.IMEI, AppSettings.SettingType.MAC,
            AppSettings.SettingType.ALT_IMEI, AppSettings.SettingType.HWSN};

    public SoftwareDatabaseStore(Context context) {
        // settings is the inherited field that cachedId and the blob flags go through, so it has
        // to be set before any other method runs.
        settings = AppSettings.getInstance(context);
    }

    /**
     * Reads the device identifiers once, which caches in AppSettings those not cached yet.
     */
    @Override
    public final void initialize(Context context, SQLiteDatabase db) throws DeviceIDInaccessibleException {
        // The returned identifiers are discarded here.
        new DeviceIdProvider(context).getDeviceProperties();
    }

    /**
     * Creates a 16-byte secret through CryptoRouter and stores it under every cached identifier.
     */
    @Override
    public final void saveNewKey(SQLiteDatabase db) throws DeviceIDInaccessibleException, DecryptFailException {
        // The secret is wiped in finally whether or not saving succeeds. Parameter and encryption
        // failures are reported as DecryptFailException codes.
        byte[] data = new byte[16];
        try {
            CryptoRouter.getInstance().release(data);
            encryptAndSave(db, data);
        } catch (InvalidParameterException iP) {
            throw new DecryptFailException("2010");
        } catch (EncryptFailException eF) {
            throw new DecryptFailException("2011");
        } finally {
            SecretData.wipe(data);
        }
    }

    private void encryptAndSave(SQLiteDatabase db, byte[] data)
            throws DeviceIDInaccessibleException, DecryptFailException, InvalidParameterException, EncryptFailException {
        Vector<byte[]> recordKeys = new Vector<byte[]>(4);
        boolean saved = false;
        for (int i = 0; i < ID_TYPES.length; i++) {
            byte[] id = cachedId(i);
            // Example: with IMEI and serial cached but MAC and alternate IMEI empty, recordKeys
            // becomes [copy, null, null, copy] and the blob flags become true, false, false, true.
            byte[] enc = id == null ? null : CryptoRouter.getInstance().encrypt(data, id);
            recordKeys.add(enc);
            // Each column's flag is written as that column is processed, before the record is
            // saved.
            settings.setBlobFlag(ID_TYPES[i], enc != null);
            saved |= enc != null;
        }
        // A secret bound to no identifier could never be read back.
        if (!saved) {
            throw new DeviceIDInaccessibleException();
        }
        try {
            saveRecord(db, recordKeys);
        } catch (DatabaseException dbE) {
            throw new DecryptFailException("2012");
        }
    }

    private byte[] cachedId(int column) {
        // An empty cached value counts as missing, so no copy is made under it.
        String id = settings.getCachedSetting(ID_TYPES[column]);
        return (id == null || id.length() == 0) ? null : id.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns the first copy that its identifier decrypts.
     */
    @Override
    public final byte[] decrypt(SQLiteDatabase db) throws InvalidParameterException, DecryptFailException {
        Vector<byte[]> record;
        try {
            // loadRecord must return at least four entries, one per ID_TYPES column, since the
            // loop below reads each by index.
            record = loadRecord(db);
        } catch (DatabaseException d) {
            throw new DecryptFailException("2023");
        }
        for (int i = 0; i < ID_TYPES.length; i++) {
            byte[] id = cachedId(i);
            // A column is skipped when no copy was stored in it or its identifier is no longer
            // cached. Example: if the IMEI has changed, column 0 fails to decrypt and the MAC copy
            // in column 1 is returned.
            if (record.get(i) != null && id != null) {
                try {
                    return CryptoRouter.getInstance().decrypt(record.get(i), id);
                } catch (DecryptFailException dF) {
                    // the identifier changed; try the next copy
                }
            }
        }
        // Reached only when no column could be decrypted with its current identifier.
        throw new DecryptFailException("2024");
    }

    /**
     * Stores the secret again under the identifiers cached now, filling columns added by an upgrade.
     */
    @Override
    public final void migrateLegacyKey(SQLiteDatabase db) throws DeviceIDInaccessibleException, DecryptFailException {
        byte[] data = null;
        try {
            // Decrypting first finds a copy that still opens. Rewriting then replaces every
            // column: copies under changed identifiers are made again with the current values, and
            // columns with no identifier become null.
            data = decrypt(db);
            encryptAndSave(db, data);
        } catch (InvalidParameterException iP) {
            throw new DecryptFailException("2030");
        } catch (EncryptFailException eF) {
            throw new DecryptFailException("2031");
        } finally {
            SecretData.wipe(data);
        }
    }
}
