/*
 * Declares the columns of the token table. Each constant carries the SQL column name, a zero-based
 * position used as the cursor index, and the SQL type name taken from SqlType. TokenRowMapper
 * writes ContentValues by name and reads cursors by position, so each index must match that
 * column's place in the queried rows.
 */
package com.rsa.securidlib.android.datastore;

public enum TokenColumn
{
	SERIAL_NUMBER("SERIALNUMBER", 0, SqlType.SQL_TEXT.sqlName),
	NICKNAME("NICKNAME", 1, SqlType.SQL_TEXT.sqlName),
	EXPIRATION_DATE("EXPIRATIONDATE", 2, SqlType.SQL_TEXT.sqlName),
	PIN_TYPE("PINTYPE", 3, SqlType.SQL_INTEGER.sqlName),
	PRN_PERIOD("PRNPERIOD", 4, SqlType.SQL_INTEGER.sqlName),
	PRN_LENGTH("PRNLENGTH", 5, SqlType.SQL_INTEGER.sqlName),
	ROOT_SEED("ROOTSEED", 6, SqlType.SQL_BLOB.sqlName),
	OTP_MODE("OTPMODE", 7, SqlType.SQL_INTEGER.sqlName),
	DEVICE_BINDING_DATA("DEVICEBINDINGDATA", 8, SqlType.SQL_TEXT.sqlName),
	ALGORITHM("ALGORITHM", 9, SqlType.SQL_INTEGER.sqlName),
	BIRTH_DATE("BIRTHDATE", 10, SqlType.SQL_INTEGER.sqlName),
	MAX_TXCOUNT("MAXTXCOUNT", 11, SqlType.SQL_INTEGER.sqlName),
	SIGNATURE_COUNT("SIGNATURECOUNT", 12, SqlType.SQL_INTEGER.sqlName),
	LAST_TX_TIME("LASTTXTIME", 13, SqlType.SQL_INTEGER.sqlName),
	DEVICE_COMPLIANCE("DEVICECOMPLIANCE", 14, SqlType.SQL_INTEGER.sqlName),
	DISABLED("DISABLED", 15, SqlType.SQL_INTEGER.sqlName),
	TOKEN_HASH("TOKENHASH", 16, SqlType.SQL_BLOB.sqlName);
	
	final String columnName;
	/**
	 * Used directly as the Cursor column position when reading a row, so renumbering or reordering
	 * constants changes which stored value each field receives.
	 */
	final int index;
	final String columnType;
	


	TokenColumn( String columnName, int index, String columnType)
	{
		this.columnName = columnName;
		this.index = index;
		this.columnType = columnType;
	}
	
	
}
