/*
 * Manages the two keys the token database depends on: a master key derived from the user's
 * password, and a cached copy of the database key read from an encrypted store. Both live in
 * static fields shared by every instance and guarded by the class lock. Each instance carries only
 * the context, database helper and settings used to choose and query a store. selectStorage picks
 * the store on every call, and loadKey, getKey and the cache methods all go through it.
 * setPassword installs the master key and then loads the database key; changePassword re-encrypts
 * a keystore-backed database under a new password.
 */
package com.rsa.securidlib.android.datastore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.rsa.securidlib.android.storage.EncryptedDatabaseStore;
import com.rsa.securidlib.android.storage.KeystoreDatabaseStore;
import com.rsa.securidlib.android.storage.SoftwareDatabaseStore;
import com.rsa.securidlib.crypto.SecretData;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPasswordException;
import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class DatabaseKeyManager {
	
	private static final String TAG = DatabaseKeyManager.class.getName();
	
	/**
	 * Read back only through getMasterKey, which calls its decrypt. The field is null when no
	 * password was ever set or after clearMasterKey.
	 */
	private static SecretData masterKey;
	
	Context context;
	
	public TokenDatabase dbHelper;

	//Salt for master password key derivation of a store made before each install had its own
	private final static byte[] SALT = new byte[] {
		(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00
	};
	
	//Key used to encrypt/decrypt the database
	private static byte cachedKey[] = null;

	/**
	 * Supplies the keystore version that selectStorage checks on M and later.
	 */
	private AppSettings settings = null;
	
	/**
	 * A null context is refused up front because the database helper, the settings and every store
	 * are built from it.
	 */
	public DatabaseKeyManager(Context context) throws InvalidParameterException {
		if (context == null) {
			throw new InvalidParameterException();
		}

		this.context = context;
		dbHelper = TokenDatabase.getInstance(context);
		this.settings = AppSettings.getInstance(context);

	}

	private byte[] loadKeyFromDb(final SQLiteDatabase db)
			throws InvalidParameterException, DecryptFailException {
		// The caller owns db, and it is left open here. Failures map to DecryptFailException codes
		// distinct from those loadKey uses for the same causes.
		byte[] key = null;
		try {
			if (db == null) {
				throw new DatabaseException();
			}
			key = readKey(db);
		} catch (EncryptFailException e) {
			throw new DecryptFailException("4001");
		} catch (DeviceIDInaccessibleException e) {
			throw new DecryptFailException("4002");
		} catch (DatabaseException e) {
			throw new DecryptFailException("4003");
		}
		return key;
	}

	private byte[] loadKey() throws InvalidParameterException, DecryptFailException {
		byte[] key = null;
		try {
			if (dbHelper == null) {
				throw new DatabaseException();
			}

			// The helper is closed in finally whatever the outcome, so the returned key outlives
			// the handle it was read through.
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			key = readKey(db);
			
		} catch (EncryptFailException e) {
			throw new DecryptFailException("3001");
		} catch (DeviceIDInaccessibleException e) {
			throw new DecryptFailException("3002");
		} catch (DatabaseException e) {
			throw new DecryptFailException("3003");
		} finally {
			if(dbHelper != null)
				dbHelper.close();
		}
		return key;
	}
	
	/**
	 * Explicitly clears the cached database encryption key.
	 */
	public static synchronized void clearCachedKey() {
		// Destroy errors are ignored, but the field is nulled regardless, so the next getKey reads
		// the key from the database again.
		if (cachedKey != null) {
			try {
				SecretData.destroy(cachedKey);
			} catch (InvalidParameterException e) {
			} catch (EncryptFailException e) {
			}
		}
		cachedKey = null;
	}

	public static synchronized void cacheKey(Context context) {
		try {
			// Loads only when nothing is cached. A failure is swallowed and leaves the cache null,
			// so a later getKey or cacheKey tries again.
			if (cachedKey == null) {
				DatabaseKeyManager keyManager = new DatabaseKeyManager(context);
				
				cachedKey = keyManager.loadKey();
			}
		} catch (final InvalidParameterException e) {
		} catch (final DecryptFailException e) {	
		}
	}
	
	public static synchronized void cacheKeyFromDb(Context context, final SQLiteDatabase db) {
		try {
			// Works the same as cacheKey, but reads through a handle the caller already holds, and
			// that handle is not closed here.
			if (cachedKey == null) {
				DatabaseKeyManager keyManager = new DatabaseKeyManager(context);
				
				cachedKey = keyManager.loadKeyFromDb(db);
			}
		} catch (final InvalidParameterException e) {
		} catch (final DecryptFailException e) {	
		}
	}
	
	public static synchronized void setPassword(String password, Context context)
			throws EncryptFailException, InvalidParameterException,
			DecryptFailException {
		// A null or empty password installs a SecretData built from null, the same value deriveKey
		// returns for such a password.
		if (password != null && password.length() > 0) {
			masterKey = new SecretData(deriveKey(password, context));
		} else {
			masterKey = new SecretData((byte[]) null);
		}
		
		DatabaseKeyManager keyManager = new DatabaseKeyManager(context);
		// Loading right after the master key is installed passes a DecryptFailException to the
		// caller when the key cannot be read. The loaded key itself is discarded, not cached.
		keyManager.loadKey();
	}

	/**
	 * check if the provided key matches the current master key
	 */
	private static boolean matchesKey(byte[] newKey) {

		byte[] current = null;
		try {
			current = getMasterKey();
			// The cases run in order: both null match; only one null fails; two empty arrays
			// match; different lengths fail; otherwise every byte must agree. Example: two 16-byte
			// keys that differ only at index 3 return false when index 3 is compared. A failed
			// getMasterKey yields null here, the same as having no password.
			if ((newKey == null) && (current == null)) { // both null equals
															// true
				return true;
			} else if ((newKey == null) || (current == null)) { // only one is set
				return false;
			} else if ((newKey.length == 0) && (current.length == 0)) { // both
																	// have
																	// empty
																	// arrays
																	// equals
																	// true
				return true;
			} else if(current.length != newKey.length){ //not the same length
				return false;
			} else {
				//need to loop through and check each element
				for(int i = 0; i < current.length; i++){
					if( current[i] != newKey[i] ){
						return false;
					}
				}
			}
		} finally {
			// wipe the first key retrieved
			SecretData.wipe(current);
		}

		return true;
	}

	private static byte[] deriveKey(String password, Context context) {
		// Null or empty input yields null, the value setPassword and matchesKey both use for "no
		// password".
		if (password == null || password.length() == 0)
			return null;

		byte[] key = null;
		// A store whose database is not made yet gets its salt now; onCreate keeps it
		byte[] salt = AppSettings.getInstance(context).getPasswordSalt(
				!context.getDatabasePath(TokenDatabase.getInstance(context).getDatabaseName()).exists());

		try {
			SecretKeyFactory derivator = SecretKeyFactory.getInstance(
					"PBKDF2WithSHA256", "JsafeJCE");

			// 10000 PBKDF2 iterations and a 128-bit length give a 16-byte key. When the settings
			// return no salt, the fixed SALT is used instead.
			KeySpec spec = new PBEKeySpec(password.toCharArray(), salt == null ? SALT : salt, 10000,
					128);

			key = derivator.generateSecret(spec).getEncoded();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}

		return key;
	}
	
	/**
	 * Retrieve the value of the cached database encryption key, if it has
	 * already been established. If the key has not been established, then null
	 * will be returned.
	 * 
	 * @return the cached encryption key.
	 */
	private static synchronized byte[] copyCachedKey() {
		// Returns a copy, so callers may wipe what they receive without destroying the shared
		// cache. The method is synchronized with the other cache methods, so the array cannot be
		// cleared in the middle of the copy.
		byte[] clone = null;
		
		if (cachedKey != null) {
			clone = new byte[cachedKey.length];
			System.arraycopy(cachedKey , 0, clone , 0, clone.length);
		}
		
		return clone;
	}
	
	public static synchronized void clearMasterKey() {
		// The old SecretData is erased before the reference is dropped. Erase errors are ignored,
		// and the field is nulled either way.
		if (masterKey != null) {
			try {
				masterKey.erase();
			} catch (InvalidParameterException e) {
			} catch (EncryptFailException e) {
			}
		}
		
		masterKey = null;
	}
	
	public static synchronized byte[] getMasterKey() {
		byte[] clone = null;
		// A failed decrypt returns null, which callers cannot tell apart from having no master
		// key.
		if (masterKey != null) {
			try {
				clone = masterKey.decrypt();
			} catch (DecryptFailException e) {
			} catch (InvalidParameterException e) {
			}
		}
		return clone;
	}

	public final EncryptedDatabaseStore selectStorage()
			throws InvalidParameterException
	{
		//When not available use legacy store for all previous versions
		EncryptedDatabaseStore store = null;
		// Example: on an M or later device, keystore version 0 selects the software store and any
		// other version selects the keystore store. Below M the software store is always used.
		int keystoreVersion = settings.getKeystoreVersion();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			//Legacy store
			if ( keystoreVersion == 0 )
				store = new SoftwareDatabaseStore(context);
			//New keystore store
			else
				store = new KeystoreDatabaseStore(context);
		} else {
			store = new SoftwareDatabaseStore(context);
		}
	
		return store;
	}

	protected final byte[] getKey() throws InvalidParameterException, DecryptFailException {
		
		// A cached copy is preferred. Otherwise the key is read from the database on every call,
		// and the cache is not filled.
		byte key[] = copyCachedKey();
		
		if (key == null) {
			key = loadKey();
		}
		
		return key;
	}

	/**
	 * Sets up the database for token storage operation with encryption key DB row.
	 * 
	 * @param db handle to the database.
	 * @throws DeviceIDInaccessibleException
	 * @throws SecurIDLibException 
	 */
	final void setupDatabase(SQLiteDatabase db) throws DeviceIDInaccessibleException, SecurIDLibException {
		// The store used depends on the keystore version saved in the settings at the time of the
		// call.
		EncryptedDatabaseStore store = selectStorage();
		store.migrateLegacyKey(db);
	}
	
	/**
	 * Changes the password protecting the database, re-encrypting the database
	 * with the new key and installing the new key.
	 * 
	 * @param oldPassword
	 *            the old password to verify the identity of the user changing
	 *            the database password. Null or empty string if the database is
	 *            currently unprotected.
	 * @param newPassword
	 *            the password that will be used to protect the database in the
	 *            future. Null or empty string if the database protection is to
	 *            be removed.
	 * @throws InvalidParameterException
	 * @throws DecryptFailException
	 * @throws EncryptFailException 
	 */
	public final void changePassword(
			final String oldPassword,
			final String newPassword
	) throws InvalidParameterException, InvalidPasswordException, DatabaseException, DecryptFailException, EncryptFailException
	{
		// Only the keystore store is re-encrypted. With the software store the call returns
		// without checking either password or changing anything.
		EncryptedDatabaseStore store = selectStorage();
		if(store instanceof KeystoreDatabaseStore)
		{
			byte[] oldKey = null;
			byte[] plaintext = null;
			byte[] newKey = null;
			try
			{
				// The old password goes through the same deriveKey as setPassword, and the result
				// is then compared byte by byte with the installed master key.
				oldKey = deriveKey(oldPassword, context);
				//Verify the current password against the in memory master key
				if(!matchesKey(oldKey))
				{
					throw new InvalidPasswordException();
				}

				newKey = deriveKey(newPassword, context);
				//Decrypt the database with the current password
				if (this.dbHelper == null)
				{
					throw new DatabaseException();
				}
				SQLiteDatabase db = this.dbHelper.getWritableDatabase();
				// The data is decrypted before the master key is replaced, so the old key is still
				// installed while decryption runs.
				plaintext = ((KeystoreDatabaseStore)store).decrypt(db);

				//Create the new master key
				DatabaseKeyManager.clearMasterKey();
				try
				{
					masterKey = new SecretData(newKey);
				}
				catch (EncryptFailException ef)
				{
					//Failure to store the new master key is ignored
				}
				//Encrypt the database with the new password
				try
				{
					((KeystoreDatabaseStore)store).encryptAndSave(db, plaintext);
				}
				catch (SecurIDLibException e)
				{
					//The database is still under the old password, so its key stays in memory
					DatabaseKeyManager.clearMasterKey();
					masterKey = new SecretData(oldKey);
					// The original failure is rethrown once the old master key is back in place.
					throw e;
				}
			}
			finally
			{
				// All three buffers are wiped on every path, including the early
				// InvalidPasswordException.
				SecretData.wipe(oldKey);
				SecretData.wipe(newKey);
				SecretData.wipe(plaintext);
			}
		}
	}
	
	/**
	 * Method for reading key from DB Row
	 * @param db SQLiteDatabase
	 * @return byte [] key byte array
	 * @throws DeviceIDInaccessibleException 
	 * @throws InvalidParameterException 
	 * @throws DatabaseException 
	 * @throws DecryptFailException 
	 * @throws EncryptFailException 
	 */
	protected final byte[] readKey(final SQLiteDatabase db) throws InvalidParameterException, DatabaseException, DeviceIDInaccessibleException, EncryptFailException, DecryptFailException
	{
		// The store is chosen afresh on every read, so a change of keystore version takes effect
		// at the next call.
		EncryptedDatabaseStore store = selectStorage();
		return store.decrypt(db);

	}
	
	/* Migrate a Legacy DB Key to keystore DB key */
	final void migrateDatabase(SQLiteDatabase db) {
		// Below M nothing happens. On M and later the keystore store is used whatever the saved
		// keystore version, unlike in selectStorage.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try
			{
				EncryptedDatabaseStore store = new KeystoreDatabaseStore(this.context);
				store.migrateLegacyKey(db);
			}
			catch (DecryptFailException e)
			{
				// Failures are printed and swallowed, so the caller cannot tell whether migration
				// happened.
				e.printStackTrace();
			}
			catch (DeviceIDInaccessibleException e)
			{
				e.printStackTrace();
			}
			catch (SecurIDLibException e)
			{
				e.printStackTrace();
			}
		}
	}
}
