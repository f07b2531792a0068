/*
 * Manages a versioned SQLite file with a tokens table, whose rows hold an encrypted root seed and
 * a keyed hash, and a datas table of four nullable blob columns. One shared instance is handed
 * out. A new file gets the version-8 schema in onCreate. An older file is migrated in onUpgrade in
 * four ordered stages: reshape datas; rebuild tokens with the newer columns, re-encrypting every
 * seed and recomputing its hash; let the key manager move its storage; then rewrite every token
 * record through SqliteTokenStorage while a key is cached. The key steps all go through the
 * package-visible keyManager field, which starts null.
 */
package com.rsa.securidlib.android.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rsa.securidlib.android.security.KeyedHash;
import com.rsa.securidlib.crypto.SecretData;
import com.rsa.securidlib.crypto.provider.CryptoRouter;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeserializationException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.SerializationException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import com.rsa.securidlib.tokenstorage.TokenEntry;

/**
 * Provides access to all tokens stored in the application.
 */
public class TokenDatabase extends SQLiteOpenHelper {
	private static final String TAG = TokenDatabase.class.getName();

	// Supplies the key used to encrypt and decrypt the data in the database.
	DatabaseKeyManager keyManager = null;

	// Singleton instance
	private static TokenDatabase instance = null;

    /**
     * Kept from the first getInstance call. onCreate and onUpgrade use it to reach AppSettings,
     * and the last upgrade stage passes it to the key cache and to SqliteTokenStorage.
     */
    Context context = null;

    

    /**
     * Grows datas from three columns to four by copying through a temporary table. The three
     * KEYVALUE columns must already exist, which is why oldVersion 1 first converts its DATAVALUE
     * layout before calling this. After the reshape, the database is handed to the key manager's
     * setupDatabase when one is set.
     */
    private void upgradeDatasTable(SQLiteDatabase upgradeDatabase) {

    	upgradeDatabase.execSQL("create temporary table datas_temp(" +
                    "KEYVALUEIMEI blob null, " +
                    "KEYVALUEMAC blob null, " +
                    "KEYVALUEALTIMEI blob null, " +
                    "KEYVALUEHWSN blob null" +
                ");");
    	// The literal null fills the new KEYVALUEHWSN column in every copied row. For example, a
    	// row (a, b, c) becomes (a, b, c, null).
    	upgradeDatabase.execSQL("insert into datas_temp select KEYVALUEIMEI,KEYVALUEMAC,KEYVALUEALTIMEI,null from datas;");
    	upgradeDatabase.execSQL("drop table datas;");
    	upgradeDatabase.execSQL("create table datas(" +
                    "KEYVALUEIMEI blob null, " +
                    "KEYVALUEMAC blob null, " +
                    "KEYVALUEALTIMEI blob null, " +
                    "KEYVALUEHWSN blob null" +
                ");");
    	// datas_temp is declared temporary, so dropping it right after this copy leaves only the
    	// rebuilt datas in the main schema.
    	upgradeDatabase.execSQL("insert into datas select KEYVALUEIMEI,KEYVALUEMAC,KEYVALUEALTIMEI,KEYVALUEHWSN from datas_temp;");
    	upgradeDatabase.execSQL("drop table datas_temp;");
    	
    	// A SecurIDLibException from setupDatabase is caught here. It never reaches onUpgrade's
    	// catch, so the datas reshape in the same stage can still be marked successful.
    	if (keyManager!=null) {
    		try {
				keyManager.setupDatabase(upgradeDatabase);
			} catch (SecurIDLibException e) {
			}
    	}
    }
    
    /**
     * Returns the keyed digest over the serialized metadata and then the encrypted seed, keyed by
     * whatever keyManager.readKey returns for db. keyManager must be set, since it is dereferenced
     * without a check. A null encrypted seed and a failed serialization both surface as
     * InvalidParameterException.
     */
    private byte[] encryptTokenHash( TokenEntry token, byte[] encryptedRootSeed, SQLiteDatabase db) throws CryptoInitializationException, InvalidParameterException, DecryptFailException, DeviceIDInaccessibleException, DeserializationException, DatabaseException, EncryptFailException {
    	    	
        if (encryptedRootSeed == null)
            throw new InvalidParameterException();

    	try {
            TokenMetadata data = token.metadata;

            // The key is read from db on every call, so a change of key between two calls changes
            // the digest for the same token.
            byte[] key = keyManager.readKey(db);

    	    KeyedHash hashData = new KeyedHash(key);

    	    byte[] bufferdata = data.serialize();

    	    // Append serialized data to the buffer
    	    hashData.update(bufferdata);

    	    // Append encrypted root seed to the buffer
    	    hashData.update(encryptedRootSeed);

    	    // This is the value stored in TOKEN_HASH. Feeding the same two buffers in the same
    	    // order under the same key reproduces it.
    	    return hashData.doFinal();
    	} catch (SerializationException e) {
    	    throw new InvalidParameterException();
    	}
    }

    /**
     * Rebuilds tokens with all seventeen columns. The insert names fifteen of them, so
     * DEVICE_COMPLIANCE and DISABLED take their default 0 in every copied row. The source table
     * must already have ALGORITHM, BIRTH_DATE, MAX_TXCOUNT, SIGNATURE_COUNT and LAST_TX_TIME,
     * which is why versions 1 and 2 run rebuildTokensTableLegacy first. Any exception, including
     * one from re-encryption, is rethrown as SQLException with the cause attached.
     */
    private void rebuildTokensTable(SQLiteDatabase db) {
        //Crear la tabla temporal con nuevos nombres y sin datos
        try {
        	
		// Unlike onCreate's schema, the later columns carry defaults here. Those defaults are what
		// let the insert below leave DEVICE_COMPLIANCE and DISABLED out.
		String newTable = "create table tokens_temp "
		        + "( "
		        + TokenColumn.SERIAL_NUMBER.columnName
		        + " "
		        + TokenColumn.SERIAL_NUMBER.columnType
		        + " primary key not null,"
		        + TokenColumn.NICKNAME.columnName
		        + " "
		        + TokenColumn.NICKNAME.columnType
		        + " not null,"
		        + TokenColumn.EXPIRATION_DATE.columnName
		        + " "
		        + TokenColumn.EXPIRATION_DATE.columnType
		        + " not null,"

		        + TokenColumn.PIN_TYPE.columnName
		        + " "
		        + TokenColumn.PIN_TYPE.columnType
		        + " not null,"

		        + TokenColumn.PRN_PERIOD.columnName
		        + " "
		        + TokenColumn.PRN_PERIOD.columnType
		        + " not null,"

		        + TokenColumn.PRN_LENGTH.columnName
		        + " "
		        + TokenColumn.PRN_LENGTH.columnType
		        + " not null,"

		        + TokenColumn.ROOT_SEED.columnName
		        + " "
		        + TokenColumn.ROOT_SEED.columnType
		        + " not null,"

		        + TokenColumn.OTP_MODE.columnName
		        + " "
		        + TokenColumn.OTP_MODE.columnType
		        + " not null,"

		        + TokenColumn.DEVICE_BINDING_DATA.columnName
		        + " "
		        + TokenColumn.DEVICE_BINDING_DATA.columnType
		        + " not null,"

		        + TokenColumn.ALGORITHM.columnName
		        + " "
		        + TokenColumn.ALGORITHM.columnType
		        + " default 1 not null,"

		        + TokenColumn.BIRTH_DATE.columnName
		        + " "
		        + TokenColumn.BIRTH_DATE.columnType
		        + " default 0 not null,"

		        + TokenColumn.MAX_TXCOUNT.columnName
		        + " "
		        + TokenColumn.MAX_TXCOUNT.columnType
		        + " default 0 not null,"

		        + TokenColumn.SIGNATURE_COUNT.columnName
		        + " "
		        + TokenColumn.SIGNATURE_COUNT.columnType
		        + " default 0 not null,"

		        + TokenColumn.LAST_TX_TIME.columnName
		        + " "
		        + TokenColumn.LAST_TX_TIME.columnType
		        + " default 0 not null,"

		        + TokenColumn.DEVICE_COMPLIANCE.columnName
		        + " "
		        + TokenColumn.DEVICE_COMPLIANCE.columnType
		        + " default 0 not null,"

		        + TokenColumn.DISABLED.columnName
		        + " "
		        + TokenColumn.DISABLED.columnType
		        + " default 0 not null,"

		        + TokenColumn.TOKEN_HASH.columnName
		        + " "
		        + TokenColumn.TOKEN_HASH.columnType
		        + " not null"
		        + " );";

		        // The column order here is the order a select with a null projection returns.
		        // reencryptTokens reads by TokenColumn.index, so the indices must follow this
		        // order.
		        db.execSQL(newTable);
		        String iquery = "insert into tokens_temp "
		                + "( "
		                + TokenColumn.SERIAL_NUMBER.columnName
		                + ", " + TokenColumn.NICKNAME.columnName
		                + ", " + TokenColumn.EXPIRATION_DATE.columnName

		                + ", " + TokenColumn.PIN_TYPE.columnName
		                + ", " + TokenColumn.PRN_PERIOD.columnName
		                + ", " + TokenColumn.PRN_LENGTH.columnName
		                + ", " + TokenColumn.ROOT_SEED.columnName
		                + ", " + TokenColumn.OTP_MODE.columnName
		                + ", " + TokenColumn.DEVICE_BINDING_DATA.columnName

		                + ", " + TokenColumn.ALGORITHM.columnName
		                + ", " + TokenColumn.BIRTH_DATE.columnName
		                + ", " + TokenColumn.MAX_TXCOUNT.columnName
		                + ", " + TokenColumn.SIGNATURE_COUNT.columnName
		                + ", " + TokenColumn.LAST_TX_TIME.columnName

		                + ", " + TokenColumn.TOKEN_HASH.columnName
		                + " " + ") "

		                + " select p."
		                + TokenColumn.SERIAL_NUMBER.columnName
		                + ", p." + TokenColumn.NICKNAME.columnName
		                + ", p." + TokenColumn.EXPIRATION_DATE.columnName

		                + ", p." + TokenColumn.PIN_TYPE.columnName
		                + ", p." + TokenColumn.PRN_PERIOD.columnName
		                + ", p." + TokenColumn.PRN_LENGTH.columnName
		                + ", p." + TokenColumn.ROOT_SEED.columnName
		                + ", p."
		                + TokenColumn.OTP_MODE.columnName
		                + ", p."
		                + TokenColumn.DEVICE_BINDING_DATA
		                        .columnName

		                + ", p."
		                + TokenColumn.ALGORITHM.columnName
		                + ", p."
		                + TokenColumn.BIRTH_DATE.columnName
		                + ", p."
		                + TokenColumn.MAX_TXCOUNT.columnName
		                + ", p." + TokenColumn.SIGNATURE_COUNT.columnName 
		                + ", p." + TokenColumn.LAST_TX_TIME.columnName

		                + ", p."
		                + TokenColumn.TOKEN_HASH.columnName
		                + " from tokens p;";
		        // Rows are matched by column name, not by position in the old table, so the old
		        // table's column order does not matter.
		        db.execSQL(iquery);

		        // The old table must be dropped before the rename, because a table named tokens
		        // cannot exist twice.
		        db.execSQL("drop table tokens;");

		        db.execSQL("alter table tokens_temp rename to tokens;");

                // Runs after the rename, so it queries the rebuilt table under the name tokens.
                reencryptTokens(db);
        } catch (Exception e) {
            throw new SQLException("tokens table rebuild failed", e);
        }
    }

    /**
     * Walks every tokens row in turn. For each one it decrypts the stored seed with the key read
     * from db, builds a TokenEntry from the columns, encrypts the seed again with the key read
     * once more, recomputes the hash and writes back ROOT_SEED and TOKEN_HASH. An empty table does
     * nothing. The first row that throws stops the walk; rows already rewritten stay changed
     * within the caller's transaction, and DatabaseException is thrown once the cursor is closed.
     */
    private void reencryptTokens(SQLiteDatabase db) throws DatabaseException, InvalidParameterException, EncryptFailException, DecryptFailException, CryptoInitializationException, DeviceIDInaccessibleException {
        Cursor cursor = null;
        // Flipped to false by the per-row catch. It is tested only after the finally block, so the
        // cursor is closed before the failure is reported.
        boolean result = true;
        try {
                if (db == null)
                    throw new DatabaseException();

                // A null projection returns every column in table order, and this is what the
                // TokenColumn.index reads below depend on.
                cursor = db.query("tokens", null, null, null, null, null, null);
                if (cursor == null)
                    throw new DatabaseException();

                // moveToFirst is only called when there is at least one row. The do/while then
                // visits each row once, ending when moveToNext returns false.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        try {

                             // Thrown inside the per-row try, so a cursor that is not on a row
                             // ends the loop as a failed row.
                             if (cursor == null || cursor.getCount() == 0
                                || cursor.isBeforeFirst()
                                || cursor.isAfterLast())
                                throw new InvalidParameterException();


                            // Each local keeps its initial value when its column is NULL. For
                            // example, ALGORITHM falls back to -1 and the counts and times fall
                            // back to 0.
                            String nickname = null;
                            String serialNumber = null;
                            long expirationDate = 0;
                            int pinType = 0;
                            int prnPeriod = 0;
                            int prnLength = 0;
                            int algorithm = -1;
                            byte[] rootSeedEncrypted = null;
                            int otpType = 0;
                            String deviceBindingData = null;
                            byte[] hashBytes = null;
                            int maxTXCount = 0;
                            int signatureCount = 0;
                            long birthDate = 0;
                            long lastTXTime = 0;
                            TokenEntry token;
                            SecretData rootSeedDecrypted = null;

                            // UNPACK METADATA
                            if (!cursor.isNull(TokenColumn.NICKNAME.index))
                                nickname = cursor.getString(TokenColumn.NICKNAME
                                        .index);

                            if (!cursor.isNull(TokenColumn.SERIAL_NUMBER.index))
                                serialNumber = cursor
                                        .getString(TokenColumn.SERIAL_NUMBER
                                                .index);

                            if (!cursor.isNull(TokenColumn.EXPIRATION_DATE.index))
                                expirationDate = cursor
                                        .getLong(TokenColumn.EXPIRATION_DATE
                                                .index);

                            // END METADATA

                            // UNPACK EXTENDED DATA

                            // PIN INFORMATION

                            if (!cursor.isNull(TokenColumn.PIN_TYPE.index))
                                pinType = cursor.getInt(TokenColumn.PIN_TYPE
                                        .index);

                            // END PIN INFORMATION

                            // TIME INFORMATION

                            if (!cursor.isNull(TokenColumn.PRN_PERIOD.index))
                                prnPeriod = cursor.getInt(TokenColumn.PRN_PERIOD
                                        .index);

                            if (!cursor.isNull(TokenColumn.PRN_LENGTH.index))
                                prnLength = cursor.getInt(TokenColumn.PRN_LENGTH
                                        .index);

                            // END TIME INFORMATION

                            // ROOTSEED INFORMATION
                            byte[] key = keyManager.readKey(db);

                            // The seed is decrypted only when the column holds a value. Otherwise
                            // rootSeedDecrypted stays null when it reaches the TokenEntry
                            // constructor.
                            if (!cursor.isNull(TokenColumn.ROOT_SEED.index)) {
                                rootSeedEncrypted = cursor
                                        .getBlob(TokenColumn.ROOT_SEED.index);

                                // Decrypts with the key read just above, and wraps the plaintext
                                // in SecretData so it can be recovered later through token.secret.
                                rootSeedDecrypted = new SecretData( CryptoRouter.getInstance().decrypt(rootSeedEncrypted, key));
                            }

                            // END ROOTSEED INFORMATION

                            // OTP MODE INFORMATION

                            if (!cursor.isNull(TokenColumn.OTP_MODE.index))
                                otpType = cursor.getInt(TokenColumn.OTP_MODE
                                        .index);

                            // END OTP MODE INFORMATION

                            // END UNPACK EXTENDED DATA

                            // DEVICE BINDING
                            if (!cursor.isNull(TokenColumn.DEVICE_BINDING_DATA
                                    .index))
                                deviceBindingData = cursor
                                        .getString(TokenColumn.DEVICE_BINDING_DATA
                                                .index);
                            // END DEVICE BINDING



                            if (!cursor.isNull(TokenColumn.TOKEN_HASH.index))
                                hashBytes = cursor.getBlob(TokenColumn.TOKEN_HASH
                                        .index);

                            // ALGORITHM, MAX_TXCOUNT, SIGNATURE_COUNT, BIRTH_DATE and LAST_TX_TIME
                            // exist only after the rebuild, and this method only runs after it.
                            if (!cursor.isNull(TokenColumn.ALGORITHM.index))
                                algorithm = cursor.getInt(TokenColumn.ALGORITHM.index);

                            // MAXTX COUNT
                            if (!cursor.isNull(TokenColumn.MAX_TXCOUNT.index))
                                maxTXCount = cursor.getInt(TokenColumn.MAX_TXCOUNT.index);

                            // Read the same way as the other counters: left at 0 when NULL.
                            if (!cursor.isNull(TokenColumn.SIGNATURE_COUNT.index)) {
                                signatureCount = cursor.getInt(TokenColumn.SIGNATURE_COUNT.index);
                            }

                            // BIRTH DATE
                            if (!cursor.isNull(TokenColumn.BIRTH_DATE.index))
                                birthDate = cursor.getLong(TokenColumn.BIRTH_DATE.index);


                            // LAST TX TIME
                            if (!cursor.isNull(TokenColumn.LAST_TX_TIME.index))
                                lastTXTime = cursor.getLong(TokenColumn.LAST_TX_TIME.index);

                            // The arguments are positional: birthDate comes before expirationDate,
                            // and prnLength before prnPeriod. Swapping same-typed values would
                            // compile but store wrong fields.
                            token = new TokenEntry(
                                    rootSeedDecrypted, nickname,
                                    serialNumber, birthDate, expirationDate,
                                    prnLength, prnPeriod, otpType, pinType,
                                    deviceBindingData, algorithm, maxTXCount,
                                    signatureCount, lastTXTime);

                            //Destroy the encrypted seed copy
                            SecretData.destroy(rootSeedEncrypted);

                            //re-encrypt token and update hash in database

                            String icondition = TokenColumn.SERIAL_NUMBER
                            .columnName
                            + "=?";

                            //Reencrypt seed and calculate hash
                            byte[] rootSeed = token.secret.decrypt();
                            // The key is fetched from the key manager again rather than reusing
                            // the one used to decrypt, so the seed is stored under whatever key
                            // readKey returns at this point.
                            byte[] encryptedRootSeed = CryptoRouter.getInstance().encrypt(rootSeed, keyManager.readKey(db));

                            //We must destroy the unencrypted seed
                            SecretData.destroy(rootSeed);
                            // The hash covers the serialized metadata followed by the encrypted
                            // seed. Both ROOT_SEED and TOKEN_HASH are written back.
                            byte[] seedHash = encryptTokenHash(token, encryptedRootSeed, db);
                            // Only ROOT_SEED and TOKEN_HASH are put. Every other column of the row
                            // keeps its copied value.
                            ContentValues values = new ContentValues();

                            values.put(TokenColumn.ROOT_SEED.columnName, encryptedRootSeed);
                            values.put(TokenColumn.TOKEN_HASH.columnName, seedHash);
                            // The where clause matches on the serial number, the primary key, so
                            // each call updates at most the current row.
                            db.update("tokens", values, icondition,
                            new String[] { token.metadata
                            .getSerialNumber().toString() });

                        } catch (Exception e) {
                            // Any exception from decryption, construction, hashing or update lands
                            // here. It stops at the current row, and the failure is reported after
                            // the loop.
                            result = false;
                            break;
                        }
                    } while (cursor.moveToNext());
                }

        } catch (SQLException e) {
                // An SQLException from the query or cursor becomes DatabaseException without its
                // cause.
                throw new DatabaseException();
        } finally {
                // Closes the cursor whether the walk finished, broke out or threw.
                if (!cursor.isClosed())
                    cursor.close();
        }

        // Reached only after the cursor is closed. A single failed row makes the whole call fail,
        // which rebuildTokensTable turns into an SQLException.
        if (!result)
                throw new DatabaseException();
    }

    /**
     * The first of two rebuilds for versions 1 and 2. It adds ALGORITHM with default 1, and
     * BIRTH_DATE, MAX_TXCOUNT, SIGNATURE_COUNT and LAST_TX_TIME with default 0. It copies only the
     * ten older columns and does no re-encryption; DEVICE_COMPLIANCE, DISABLED and the new hashes
     * come from rebuildTokensTable, which the switch falls into next.
     */
    private static void rebuildTokensTableLegacy(SQLiteDatabase db) {
        //Crear la tabla temporal con nuevos nombres y sin datos
        try {

        String newTable = "create table tokens_temp "
                + "( "
                + TokenColumn.SERIAL_NUMBER.columnName
                + " "
                + TokenColumn.SERIAL_NUMBER.columnType
                + " primary key not null,"
                + TokenColumn.NICKNAME.columnName
                + " "
                + TokenColumn.NICKNAME.columnType
                + " not null,"
                + TokenColumn.EXPIRATION_DATE.columnName
                + " "
                + TokenColumn.EXPIRATION_DATE.columnType
                + " not null,"

                + TokenColumn.PIN_TYPE.columnName
                + " "
                + TokenColumn.PIN_TYPE.columnType
                + " not null,"

                + TokenColumn.PRN_PERIOD.columnName
                + " "
                + TokenColumn.PRN_PERIOD.columnType
                + " not null,"

                + TokenColumn.PRN_LENGTH.columnName
                + " "
                + TokenColumn.PRN_LENGTH.columnType
                + " not null,"

                + TokenColumn.ROOT_SEED.columnName
                + " "
                + TokenColumn.ROOT_SEED.columnType
                + " not null,"

                + TokenColumn.OTP_MODE.columnName
                + " "
                + TokenColumn.OTP_MODE.columnType
                + " not null,"

                + TokenColumn.DEVICE_BINDING_DATA.columnName
                + " "
                + TokenColumn.DEVICE_BINDING_DATA.columnType
                + " not null,"

                + TokenColumn.ALGORITHM.columnName
                + " "
                + TokenColumn.ALGORITHM.columnType
                + " default 1 not null,"

                + TokenColumn.BIRTH_DATE.columnName
                + " "
                + TokenColumn.BIRTH_DATE.columnType
                + " default 0 not null,"

                + TokenColumn.MAX_TXCOUNT.columnName
                + " "
                + TokenColumn.MAX_TXCOUNT.columnType
                + " default 0 not null,"

                + TokenColumn.SIGNATURE_COUNT.columnName
                + " "
                + TokenColumn.SIGNATURE_COUNT.columnType
                + " default 0 not null,"

                + TokenColumn.LAST_TX_TIME.columnName
                + " "
                + TokenColumn.LAST_TX_TIME.columnType
                + " default 0 not null,"

                + TokenColumn.TOKEN_HASH.columnName
                + " "
                + TokenColumn.TOKEN_HASH.columnType
                + " not null"
                + " );";

                db.execSQL(newTable);
                // Example: a version-2 row comes out with ALGORITHM 1 and 0 in BIRTH_DATE,
                // MAX_TXCOUNT, SIGNATURE_COUNT and LAST_TX_TIME. Its seed and hash bytes are
                // copied unchanged.
                String iquery = "insert into tokens_temp "
                        + "( "
                        + TokenColumn.SERIAL_NUMBER.columnName
                        + ", " + TokenColumn.NICKNAME.columnName
                        + ", " + TokenColumn.EXPIRATION_DATE.columnName

                        + ", " + TokenColumn.PIN_TYPE.columnName
                        + ", " + TokenColumn.PRN_PERIOD.columnName
                        + ", " + TokenColumn.PRN_LENGTH.columnName
                        + ", " + TokenColumn.ROOT_SEED.columnName
                        + ", " + TokenColumn.OTP_MODE.columnName
                        + ", " + TokenColumn.DEVICE_BINDING_DATA.columnName

                        + ", " + TokenColumn.TOKEN_HASH.columnName
                        + " " + ") "

                        + " select p."
                        + TokenColumn.SERIAL_NUMBER.columnName
                        + ", p." + TokenColumn.NICKNAME.columnName
                        + ", p." + TokenColumn.EXPIRATION_DATE.columnName

                        + ", p." + TokenColumn.PIN_TYPE.columnName
                        + ", p." + TokenColumn.PRN_PERIOD.columnName
                        + ", p." + TokenColumn.PRN_LENGTH.columnName
                        + ", p." + TokenColumn.ROOT_SEED.columnName
                        + ", p."
                        + TokenColumn.OTP_MODE.columnName
                        + ", p."
                        + TokenColumn.DEVICE_BINDING_DATA
                                .columnName

                        + ", p."
                        + TokenColumn.TOKEN_HASH.columnName
                        + " from tokens p;";
                db.execSQL(iquery);

                db.execSQL("drop table tokens;");

                // Leaves the table under its usual name, so rebuildTokensTable can read it as
                // tokens right after.
                db.execSQL("alter table tokens_temp rename to tokens;");

        } catch (Exception e) {
            throw new SQLException("legacy tokens table rebuild failed", e);
        }
    }

    /**
     * Does nothing when no key manager is set. It declares no checked exception, so any failure
     * from migrateDatabase is unchecked and ends up in the stage's catch.
     */
    private void notifyKeyManagerUpgrade(SQLiteDatabase upgradeDatabase) {
            if (keyManager!=null) {
            	keyManager.migrateDatabase(upgradeDatabase);
            }
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards. Later calls
     * ignore their context argument, so the context from the first call is the one kept.
     */
    public static TokenDatabase getInstance(Context context) {
        if (null == instance) {
            instance = new TokenDatabase(context);
        }
        return instance;
    }

    /**
     * Version 8 is the schema this class builds. SQLiteOpenHelper calls onCreate for a new file
     * and onUpgrade with the stored version when that version is lower. The null factory selects
     * the default cursor.
     */
    private TokenDatabase(Context context) {
        super(context, "securidDB", null, 8);
        this.context = context;
    }

    /**
     * Records the same settings that onUpgrade applies for a source at version 8 or later (PBKDF,
     * keystore version 1, device-id version 1) before creating both tables. The fresh tokens table
     * declares no defaults, so every insert must supply all seventeen columns.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // create table
        AppSettings.getInstance(context).setBiometricKeyAlg("PBKDF");
        AppSettings.getInstance(context).setKeystoreVersion(1);
        AppSettings.getInstance(context).setDeviceIdVersion(1);
        AppSettings.getInstance(context).getPasswordSalt(true);

    	String sql = "create table "
                + "tokens"
                + " ("
                + TokenColumn.SERIAL_NUMBER.columnName
                + " "
                + TokenColumn.SERIAL_NUMBER.columnType
                + " primary key not null,"
                + TokenColumn.NICKNAME.columnName
                + " "
                + TokenColumn.NICKNAME.columnType
                + " not null,"
                + TokenColumn.EXPIRATION_DATE.columnName
                + " "
                + TokenColumn.EXPIRATION_DATE.columnType
                + " not null,"

                + TokenColumn.PIN_TYPE.columnName
                + " "
                + TokenColumn.PIN_TYPE.columnType
                + " not null,"

                + TokenColumn.PRN_PERIOD.columnName
                + " "
                + TokenColumn.PRN_PERIOD.columnType
                + " not null,"

                + TokenColumn.PRN_LENGTH.columnName
                + " "
                + TokenColumn.PRN_LENGTH.columnType
                + " not null,"

                + TokenColumn.ROOT_SEED.columnName
                + " "
                + TokenColumn.ROOT_SEED.columnType
                + " not null,"

                + TokenColumn.OTP_MODE.columnName
                + " "
                + TokenColumn.OTP_MODE.columnType
                + " not null,"

                + TokenColumn.DEVICE_BINDING_DATA.columnName
                + " "
                + TokenColumn.DEVICE_BINDING_DATA.columnType
                + " not null,"

                + TokenColumn.ALGORITHM.columnName
                + " "
                + TokenColumn.ALGORITHM.columnType
                + " not null,"

                + TokenColumn.BIRTH_DATE.columnName
                + " "
                + TokenColumn.BIRTH_DATE.columnType
                + " not null,"

                + TokenColumn.MAX_TXCOUNT.columnName
                + " "
                + TokenColumn.MAX_TXCOUNT.columnType
                + " not null,"
        		
                + TokenColumn.SIGNATURE_COUNT.columnName
                + " "
                + TokenColumn.SIGNATURE_COUNT.columnType
                + " not null,"

                + TokenColumn.LAST_TX_TIME.columnName
                + " "
                + TokenColumn.LAST_TX_TIME.columnType
                + " not null,"

                + TokenColumn.DEVICE_COMPLIANCE.columnName
                + " "
                + TokenColumn.DEVICE_COMPLIANCE.columnType
                + " not null,"

                + TokenColumn.DISABLED.columnName
                + " "
                + TokenColumn.DISABLED.columnType
                + " not null,"

                + TokenColumn.TOKEN_HASH.columnName
                + " "
                + TokenColumn.TOKEN_HASH.columnType
                + " not null"
                + ");";

        // Creates tokens first. The datas table follows, and the key is saved last, after both
        // tables exist.
        db.execSQL(sql);


        // Device identifier table
    	sql = "create table datas (KEYVALUEIMEI blob  null,KEYVALUEMAC blob  null,KEYVALUEALTIMEI blob  null,KEYVALUEHWSN blob  null);";

        // Uses the same four-column datas layout that upgradeDatasTable produces, so new and
        // upgraded files match.
        db.execSQL(sql);

    	// A new key is saved only when a key manager is set. A SecurIDLibException is caught, so
    	// table creation still completes without a saved key.
    	if (keyManager!=null) {
    		try {
                keyManager.selectStorage().saveNewKey(db);
			} catch (SecurIDLibException e) {
			}
    	}
    }

    /**
     * The three settings flags depend only on oldVersion and are written before any stage runs, so
     * they stay changed even if a stage is rolled back. Example: oldVersion 4 gives AES128,
     * keystore 0, device-id 0; oldVersion 6 gives PBKDF, 0, 0; oldVersion 7 gives PBKDF, 1, 0.
     * newVersion is not read.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (oldVersion < 5) {
            AppSettings.getInstance(context).setBiometricKeyAlg("AES128");
        } else {
            AppSettings.getInstance(context).setBiometricKeyAlg("PBKDF");
        }

        if (oldVersion < 7) {
            AppSettings.getInstance(context).setKeystoreVersion(0);
        } else {
            AppSettings.getInstance(context).setKeystoreVersion(1);
        }

        if (oldVersion < 8) {
            AppSettings.getInstance(context).setDeviceIdVersion(0);
        } else {
            AppSettings.getInstance(context).setDeviceIdVersion(1);
        }

    	db.beginTransaction();
        try {

        	// The four stages each run in a transaction nested in the one SQLiteOpenHelper opens
        	// around onUpgrade. A stage whose exception skips setTransactionSuccessful lets its catch
        	// end it failed, which rolls back the whole upgrade: later stages still run, but the
        	// version stays old and the upgrade runs again at the next open. A source at version 7
        	// matches no case, so only the settings flags change.
        	switch(oldVersion) {

            // Version 1 has a single DATAVALUE column, which is moved into KEYVALUEIMEI with the
            // two other columns null. upgradeDatasTable then adds the fourth column.
            case 1:
                // ALTER TABLE
            	db.execSQL("create temporary table datas_temp(" +
                            "KEYVALUEIMEI blob null, " +
                            "KEYVALUEMAC blob null, " +
                            "KEYVALUEALTIMEI blob null" +
                        ");");
            	db.execSQL("insert into datas_temp select DATAVALUE,null,null from datas;");
            	db.execSQL("drop table datas;");
            	db.execSQL("create table datas(" +
                            "KEYVALUEIMEI blob null, " +
                            "KEYVALUEMAC blob null, " +
                            "KEYVALUEALTIMEI blob null" +
                        ");");
            	db.execSQL("insert into datas select KEYVALUEIMEI,KEYVALUEMAC,KEYVALUEALTIMEI from datas_temp;");
            	db.execSQL("drop table datas_temp;");

                upgradeDatasTable(db);
                break;
            // Versions 2 and 3 already have the three-column datas, so they go straight to the
            // fourth column. Versions 4 and later skip this stage.
            case 2:
            case 3:
                upgradeDatasTable(db);
                break;
        	}
            // Reached only when no exception was thrown above. Otherwise the catch skips it, and
            // endTransaction below ends the stage as failed.
            db.setTransactionSuccessful();
        } catch (Exception sqlerror) {
        	
        }
    	db.endTransaction();

    	// Relies on fall-through. Versions 1 and 2 run the legacy rebuild and then the full
    	// rebuild; 3 to 5 run the full rebuild only; 6 and later change nothing here.
    	db.beginTransaction();
        try {

        	switch(oldVersion) {

            case 1:
            case 2:
                rebuildTokensTableLegacy(db);
                // fall through
            case 3:
            case 4:
            case 5:
                rebuildTokensTable(db);
                break;
        	}
            db.setTransactionSuccessful();
        } catch (Exception sqlerror) {

        }
    	db.endTransaction();

    	// Versions 1 to 4 first initialise the selected key storage with the key manager's
    	// context, then notify the manager; 5 and 6 are only notified. Both steps are skipped when
    	// keyManager is null.
    	db.beginTransaction();
        try {

            switch (oldVersion) {
            case 1:
            case 2:
            case 3:
            case 4:
                if (keyManager != null) {
                    try {
                        keyManager.selectStorage().initialize(keyManager.context, db);
                    } catch (DeviceIDInaccessibleException e) {
                        // Both checked exceptions are wrapped as SQLException, so this stage skips
                        // setTransactionSuccessful just like an SQL failure would.
                        throw new SQLException("key storage migration failed", e);
                    } catch (InvalidParameterException e) {
                        throw new SQLException("key storage migration failed", e);
                    }
                }
                notifyKeyManagerUpgrade(db);
                break;
            case 5:
            case 6:
                notifyKeyManagerUpgrade(db);
                break;
            }
            db.setTransactionSuccessful();
        } catch (Exception sqlerror) {

        }
    	db.endTransaction();

    	// For versions 1 to 6, caches the key from db and rewrites every token record through
    	// SqliteTokenStorage. This runs after the key manager has migrated in the stage before.
    	db.beginTransaction();
    	try {
	    	switch(oldVersion) {
	    		case 1: 
	    		case 2: 
	    		case 3: 
	    		case 4:
	    		case 5:
	    		case 6:
                    try {
                        DatabaseKeyManager.cacheKeyFromDb(context, db);
                        // Read all tokens and rewrite them
                        for (TokenEntry tokenRecord : SqliteTokenStorage.loadAllTokenRecords(keyManager, context, db)) {
                            try {
                                // A TokenNotFoundException skips just that record, so the
                                // remaining records are still rewritten.
                                SqliteTokenStorage.updateTokenRecord(keyManager, context, tokenRecord.metadata.getSerialNumber(), tokenRecord, db);
                            } catch (TokenNotFoundException e) {
                                // ignore
                            }
                        }
                    } catch (Exception e) {
                        // Any other failure, including one from loading or caching, is wrapped so
                        // the stage is not marked successful.
                        throw new SQLException("token records rewrite failed", e);
                    } finally {
                        // Runs on success and failure alike, so the cached key does not outlive
                        // this stage.
                        DatabaseKeyManager.clearCachedKey();
                    }

	    	}
            db.setTransactionSuccessful();
        } catch (Exception sqlerror) {
        }
    	// Ends the last stage. When onUpgrade returns, SQLiteOpenHelper decides from the outer
    	// transaction whether the version becomes 8.
    	db.endTransaction();
    }
}
