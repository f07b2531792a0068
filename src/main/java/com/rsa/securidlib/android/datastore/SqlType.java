/*
 * Maps each column type to the SQL keyword written into table definitions.
 */
package com.rsa.securidlib.android.datastore;

/**
 * SQLite column types used in the token table definitions.
 */
enum SqlType
{
	SQL_TEXT("text"),
	SQL_INTEGER("integer"),
	SQL_BLOB("blob");

	final String sqlName;

	SqlType(String sqlName)
	{
		this.sqlName = sqlName;
	}
}
