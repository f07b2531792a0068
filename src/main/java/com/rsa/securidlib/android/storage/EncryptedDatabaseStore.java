/*
 * Contract for stores that keep one encrypted secret in a SQLite database: set up, create and save
 * a new secret, recover it, re-save a secret read from an older store, and clear the table.
 */
package com.rsa.securidlib.android.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

public interface EncryptedDatabaseStore {

    /**
     * Takes both a Context and the database; an implementation may do nothing here, as
     * KeystoreDatabaseStore does.
     */
    void initialize(Context context, SQLiteDatabase db) throws DeviceIDInaccessibleException;

    void saveNewKey(SQLiteDatabase db) throws DeviceIDInaccessibleException, DecryptFailException;

    byte[] decrypt(SQLiteDatabase db) throws InvalidParameterException, DecryptFailException;

    void migrateLegacyKey(SQLiteDatabase db) throws DeviceIDInaccessibleException, DecryptFailException;

    void clearData(SQLiteDatabase db) throws DatabaseException;
}
