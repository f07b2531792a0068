package com.rsa.securidlib.android.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.tokenstorage.TokenEntry;
import com.rsa.securidlib.tokenstorage.TokenStore;

import java.util.Enumeration;
import java.util.Vector;

public class SqliteTokenStorage implements TokenStore {
	private static final String TAG = SqliteTokenStorage.class.getName();
	public TokenDatabase dbHelper;

	public SQLiteDatabase database;
	private DatabaseKeyManager keyProvider;
	
	public Cursor cursor;
	private TokenRowMapper recordMapper;
	
	/**
	 * TokenStorage constructor. Creates a database handler passing user context to get required privileges.
	 * 
	 * @param context context from calling user 
	 */
	public SqliteTokenStorage(Context context)	throws InvalidParameterException {
		
		// Every collaborator below needs a context, so a null one is rejected before anything is
		// built.
		if(context == null)
			throw new InvalidParameterException();
		
		// The helper comes from getInstance and may be shared; each new storage replaces that
		// helper's key provider.
		dbHelper = TokenDatabase.getInstance(context);
		keyProvider = new DatabaseKeyManager(context);
		recordMapper = new TokenRowMapper(context, keyProvider);
		cursor = null;
	
		// The key provider is handed to the helper before the first open below, so anything run
		// during that open can already reach it.
		dbHelper.keyManager = keyProvider;
		// Opens once up front so that database problems show up at construction. The handle is
		// discarded because each method reopens it.
		dbHelper.getWritableDatabase();
		
	}
	
 

 /**
  * Gets all token records from storage. 
  *
  * @return Vector of tokens 
  * @throws InvalidParameterException thrown if parameters are invalid 
  * @throws DatabaseException thrown when database errors occur
  * @throws EncryptFailException thrown when records cannot be encrypted 
  * @throws DecryptFailException thrown when records cannot be decrypted 
  * @throws CryptoInitializationException thrown if cryptographic components cannot be found 
  * @throws DeviceIDInaccessibleException thrown if device ID cannot be retrieved
  */
 public static synchronized Vector<TokenEntry> loadAllTokenRecords(
		 DatabaseKeyManager keyProvider,
		 Context context, SQLiteDatabase database) throws 
 			InvalidParameterException, DatabaseException, EncryptFailException,
 			DecryptFailException, CryptoInitializationException, 
 			DeviceIDInaccessibleException {
	 // Static and synchronized, so this holds the same class lock as the instance methods'
	 // synchronized blocks.
	 Cursor cursor = null;
	 
	  Vector<TokenEntry> allTokenRecords = new Vector<TokenEntry>();
	  TokenRowMapper recordMapper = new TokenRowMapper(context, keyProvider);
	 
	 try {
		 
		 // The caller owns the database. Only the cursor is closed here; the database is left
		 // open.
		 if(database == null)
			 throw new DatabaseException();
		 
		 cursor = database.query("tokens", null, null, null, null, null, null);
		 
		 if(cursor == null)
			 throw new DatabaseException();
		 
		 // An empty table yields an empty vector, never null.
		 if (cursor.getCount() > 0) {
			 cursor.moveToFirst();
			 allTokenRecords = recordMapper.readAllTokens(cursor);
		 } else
			 allTokenRecords.clear();
	 } catch(SQLException e) {
		 throw new DatabaseException();
	 } finally {
		 // The cursor is closed on every path, including when the mapper throws.
		 closeCursor(cursor);
	 }

	 return allTokenRecords;
 
 }

 
	// This method takes input a cursor holding all the token records and release it
	private static void closeCursor(Cursor cursor)	{
		if (cursor != null && (!cursor.isClosed()))
			cursor.close();
	}
	
 /**
  * Update values for a specific token in the database.
  *
  * @param serialNumber serial number of token to be updated 
  * @param tokenRecord new record
  * @throws InvalidParameterException thrown if parameters are invalid
  * @throws TokenNotFoundException thrown if token is not found 
  * @throws DatabaseException thrown when database errors occur
  * @throws EncryptFailException thrown when token data cannot be encrypted
  * @throws DecryptFailException thrown when token data cannot be decrypted
  * @throws CryptoInitializationException thrown when cryptographic components 
  * 	cannot be initialized
  * @throws DeviceIDInaccessibleException thrown when device ID cannot be retrieved 
  */
 public static synchronized void updateTokenRecord(DatabaseKeyManager keyProvider,
		 Context context, Object serialNumber, TokenEntry tokenRecord, SQLiteDatabase database) throws 
 			InvalidParameterException, TokenNotFoundException, DatabaseException, 
 			EncryptFailException, DecryptFailException, CryptoInitializationException, 
 			DeviceIDInaccessibleException {
	 
	  
	 ContentValues tokenValues;
	 TokenRowMapper recordMapper = null;
	 
	 try {

		 // Serial numbers must be 1 to 12 ASCII digits. For example, "000123456789" passes, while
		 // a 13-digit value or "12a4" is rejected. The empty check is needed because isNumeric
		 // accepts "".
		 if( tokenRecord == null || serialNumber == null
				 || serialNumber.toString().length() > 12
				 || serialNumber.toString().length() == 0
				 || !isNumeric(serialNumber.toString()))
			 throw new InvalidParameterException();
		 
		 recordMapper = new TokenRowMapper(context, keyProvider);
		 tokenValues = new ContentValues();
		 // The record is converted before the database is checked, so crypto exceptions can come
		 // ahead of a DatabaseException.
		 recordMapper.putToken(tokenRecord, tokenValues);
		
		 if(database == null)
			 throw new DatabaseException();
		 
		 // The serial is bound as a parameter. Zero rows changed means no such token, which is
		 // reported as TokenNotFoundException rather than as success.
		 int affectedRecordCnt = database.update("tokens", tokenValues, 
						TokenColumn.SERIAL_NUMBER.columnName + "=?", new String[] {serialNumber.toString()});
		 
		 if( affectedRecordCnt == 0 )
			 throw new TokenNotFoundException();
			 
		 
	 } catch(SQLException e) {
		// SQLException is unchecked; it is mapped so callers see only the declared exceptions.
		throw new DatabaseException();
	 }
 }
 
 
 /**
  * Checks that a string consists of decimal digits only.
  */
 private static boolean isNumeric(String value) {
	 // Uses the platform default charset. Any non-ASCII character turns into bytes outside
	 // '0'..'9', so it fails the test.
	 byte bytes[] = value.getBytes();
     for (int i = 0; i < bytes.length; i++) {
             if (bytes[i] < '0' || bytes[i] > '9')
                     return false;
     }


     return true;
 }
 
 /**
  * Gets all the token metadata's from storage.
  * 
  * @return Enumeration of all token metadata's stored
  * @throws InvalidParameterException thrown if parameters are invalid
  * @throws DatabaseException thrown when database errors occur
  * @throws DecryptFailException thrown when metadata cannot be decrypted
  * @throws EncryptFailException thrown when metadata cannot be encrypted 
  * @throws CryptoInitializationException thrown if cryptographic components cannot be initialized
  * @throws DeviceIDInaccessibleException thrown when device ID cannot be retrieved  */
 @Override
 public final Enumeration listTokens() throws InvalidParameterException,
 		DatabaseException, EncryptFailException, DecryptFailException, 
 		CryptoInitializationException, DeviceIDInaccessibleException {
	 // The class object is the lock, so instance calls also exclude the static helpers. The shared
	 // database and cursor fields are only touched inside this lock.
	 synchronized (SqliteTokenStorage.class) {
	 
	 Vector<TokenEntry> tokenRecords = new Vector<TokenEntry>();
	 
	 try {

		 if(dbHelper == null)
			 throw new DatabaseException();

		 // The helper is closed in finally at the end of every call, so each call must reopen it.
		 database = dbHelper.getWritableDatabase();
		 
		 if(database == null)
			 throw new DatabaseException();
		 cursor = database.query("tokens", null, null, null, null, null, null);
		 
		 if(cursor == null)
			 throw new DatabaseException();

		 if (cursor.getCount() > 0) {
			 cursor.moveToFirst();
			 tokenRecords = recordMapper.readAllTokens(cursor);
		 } else
			 tokenRecords.clear();

	 } catch(SQLException e) {
		 throw new DatabaseException();
	 } finally {
		 // The cursor is released before the helper is closed.
		 releaseCursor();
		 if(dbHelper != null)
			 dbHelper.close();
	 }
	 
	 Vector metaRecords = new Vector();
	 metaRecords.clear();
	 
	 // Only the metadata is kept. Each record's token data is cleared below once the metadata has
	 // been copied out.
	 for (int i = 0; i < tokenRecords.size(); i++)
		metaRecords.addElement(tokenRecords.elementAt(i).metadata);
	 

	 for (int i = 0; i < tokenRecords.size(); i++)
	 {
		 // release the data held by each record before dropping it
		 tokenRecords.elementAt(i).secret.erase();
	 }
	 tokenRecords.clear();

	 // The enumeration walks a new vector that the caller alone holds.
	 return metaRecords.elements();
	 }
 }
 
 /**
  * Inserts a token record into storage.
  * 
  * @param tokenRecord record to be inserted
  * @throws InvalidParameterException thrown if parameters are invalid
  * @throws DatabaseException thrown when database errors occur
  * @throws DecryptFailException thrown when record cannot be decrypted
  * @throws EncryptFailException thrown when record cannot be encrypted
  * @throws CryptoInitializationException thrown when cryptographic initialization fails
  * @throws DeviceIDInaccessibleException thrown when device ID cannot be retrieved  */
 @Override
 public final void addToken(TokenEntry tokenRecord) throws InvalidParameterException,
 		 DatabaseException, DecryptFailException, EncryptFailException,  
 		 CryptoInitializationException, DeviceIDInaccessibleException {
	 synchronized (SqliteTokenStorage.class) {
	  
		if(tokenRecord == null)
			throw new InvalidParameterException();
	 
		ContentValues tokenValues = null;
		
		try {
	 
		 if(dbHelper == null)
			 throw new DatabaseException();

		 tokenValues = new ContentValues();
		 // The record is converted before the database is opened, so crypto failures never leave
		 // the helper open.
		 recordMapper.putToken(tokenRecord, tokenValues);

		 database = dbHelper.getWritableDatabase();
		 
		 if(database == null)
			 throw new DatabaseException();

		 // insert reports failure as -1 instead of throwing, including when the schema rejects the
		 // row (for example, on a constraint conflict).
		 if( -1 == database.insert("tokens", null, tokenValues))
			 throw new DatabaseException();
		 
			 
	 } catch(SQLException e) {
		 throw new DatabaseException();
	 } finally {
		 
		 if(dbHelper != null)dbHelper.close();
	 }
	 }
 }
 
 /**
  * Removes a token record from storage.
  * 
  * @param serialNumber serial number of token to be deleted
  * @throws InvalidParameterException thrown if parameters are invalid
  * @throws TokenNotFoundException thrown when token is not found
  * @throws DatabaseException thrown when database errors occur 
  */
 @Override
 public final void deleteToken(Object serialNumber) throws InvalidParameterException,
 		TokenNotFoundException, DatabaseException {
	 synchronized (SqliteTokenStorage.class) {
	  
	 try {
		 
		 // Same 1 to 12 digit rule as the other serial-number methods.
		 if( serialNumber == null
				 || serialNumber.toString().length() > 12
				 || serialNumber.toString().length() == 0
				 || !isNumeric(serialNumber.toString()))
			 throw new InvalidParameterException();
		 
		 if(dbHelper == null)
			 throw new DatabaseException();

		 database = dbHelper.getWritableDatabase();

		 if(database == null)
			 throw new DatabaseException();

		 int affectedRecordCnt =database.delete("tokens", 
				TokenColumn.SERIAL_NUMBER.columnName + "=?", new String[] {serialNumber.toString()});

		 // A delete that matches nothing is reported as TokenNotFoundException.
		 if( affectedRecordCnt == 0 )
			 throw new TokenNotFoundException();
		 		 
	 } catch(SQLException e) {
			 throw new DatabaseException();
	 } finally {
			 if(dbHelper != null)dbHelper.close();
	 }
	 }
		 
 }
 

 /**
  * Updates a token record's data in storage.
  * 
  * @param serialNumber serial number of token to be updated
  * @param tokenRecord new token data
  * @throws InvalidParameterException thrown if parameters are invalid
  * @throws TokenNotFoundException thrown when token is not found
  * @throws DatabaseException thrown when database errors occur 
  * @throws EncryptFailException thrown when record cannot be encrypted
  * @throws DecryptFailException thrown when record cannot be decrypted
  * @throws CryptoInitializationException thrown when cryptographic initialization fails
  * @throws DeviceIDInaccessibleException thrown when device ID cannot be retrieved   */
 @Override
 public final void updateToken(Object serialNumber, TokenEntry tokenRecord)
 		throws InvalidParameterException, TokenNotFoundException, DatabaseException,
 		EncryptFailException, DecryptFailException, CryptoInitializationException, 
 		DeviceIDInaccessibleException {
	 synchronized (SqliteTokenStorage.class) {
	 ContentValues tokenValues = null;

	 
	 try {
		 if(tokenRecord == null || serialNumber == null)
			 throw new InvalidParameterException();
		 if( serialNumber == null
				 || serialNumber.toString().length() > 12
				 || serialNumber.toString().length() == 0
				 || !isNumeric(serialNumber.toString()))
			 throw new InvalidParameterException();
			 
		 if(dbHelper == null)
			 throw new DatabaseException();

		 tokenValues = new ContentValues();
		 recordMapper.putToken(tokenRecord, tokenValues);

		 database = dbHelper.getWritableDatabase();

		 if(database == null)
			 throw new DatabaseException();

		 // A serial matching no row leaves storage unchanged and throws TokenNotFoundException.
		 int affectedRecordCnt = database.update("tokens", tokenValues, 
						TokenColumn.SERIAL_NUMBER.columnName + "=?", new String[] {serialNumber.toString()});
		 
		 if( affectedRecordCnt == 0)
			 throw new TokenNotFoundException();
		 
	 } catch(SQLException e) {
		throw new DatabaseException();
	 } finally {
		 if(dbHelper != null)dbHelper.close();
		 
	 }
	 }
 }
 

 /**
  * Find token matching a specific token serial number.
  * 
  * @param serialNumber serial number to search for
  * @return tokenRecord token found in storage matching serialNumber
  * @throws InvalidParameterException thrown if parameters are invalid
  * @throws TokenNotFoundException thrown when token is not found
  * @throws DatabaseException thrown when database errors occur 
  * @throws EncryptFailException thrown when record cannot be encrypted
  * @throws DecryptFailException thrown when record cannot be decrypted
  * @throws CryptoInitializationException thrown when cryptographic initialization fails
  * @throws DeviceIDInaccessibleException thrown when device ID cannot be retrieved   */
 @Override
 public final TokenEntry getToken(Object serialNumber) 
 		throws InvalidParameterException, TokenNotFoundException, DatabaseException, 
 		EncryptFailException, DecryptFailException, CryptoInitializationException, 
 		DeviceIDInaccessibleException {
	 synchronized (SqliteTokenStorage.class) {
	 
	 TokenEntry tokenRecord = null;
	 
	 try {
		 if( serialNumber == null 
				 || serialNumber.toString().length() > 12
				 || serialNumber.toString().length() == 0
				 || !isNumeric(serialNumber.toString()))
			 throw new InvalidParameterException();
		 
		 if(dbHelper == null)
			 throw new DatabaseException();

		 database = dbHelper.getWritableDatabase();

		 if(database == null)
			 throw new DatabaseException();

		 // If several rows share the serial, only the first is converted.
		 cursor = database.query("tokens", null, 
				 TokenColumn.SERIAL_NUMBER.columnName + "=?", 
				 new String[] {serialNumber.toString()}, null, null, null);
		 
		 if (cursor == null) {
			 throw new DatabaseException();
		 }
		 
		 // An empty result means the token does not exist; this is thrown before any row is read.
		 if (cursor.getCount() == 0) {
			 throw new TokenNotFoundException();
		 }

		 cursor.moveToFirst();

		 // the cursor must point at a valid row before it is converted
		 if (cursor == null || cursor.getCount() == 0 || cursor.isBeforeFirst() || cursor.isAfterLast())
			 throw new InvalidParameterException();

		 tokenRecord =  recordMapper.convertRowToToken(cursor);
			 

	 } catch(SQLException e) {
		 throw new DatabaseException();
	 } finally {
		 releaseCursor();
		 if(dbHelper != null)dbHelper.close();
	 }
	 
	 // Non-null whenever no exception was thrown.
	 return tokenRecord;
	 }
 }
 
 /**
  * Nulls the field after closing, so repeated calls do nothing.
  */
 public final void releaseCursor() {
	 if (cursor != null) {
	  	 if (!cursor.isClosed()) 
	  		 cursor.close();
	  	 
	  	 cursor = null;
	 }
  	
 }

}
