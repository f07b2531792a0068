/*
 * Shared storage helpers for the encrypted-key stores, built on one table named "datas" whose
 * first row holds four blob columns. loadRecord reads that row into a four-entry Vector.
 * saveRecord writes a Vector back, updating row 1 when the table has rows and inserting otherwise,
 * so subclasses exchange values purely by vector position. clearData empties the table and checks
 * that it is empty. Database faults become DatabaseException with a separate code for each case.
 */
package com.rsa.securidlib.android.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.rsa.securidlib.android.datastore.AppSettings;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.util.Vector;

abstract class BaseDatabaseStore implements EncryptedDatabaseStore {
    /**
     * Left null here; subclass constructors such as KeystoreDatabaseStore's assign it.
     */
    @SuppressWarnings("WeakerAccess")
    protected AppSettings settings = null;


    /**
     * Deletes every row, then queries again and treats a null cursor or any remaining row as
     * failure, so success means the table was checked empty. A null database gives code 3002 and
     * an SQLException gives 3003. The cursor is closed in finally on every path.
     */
    @Override
    public void clearData(SQLiteDatabase db) throws DatabaseException {
        Cursor keys = null;
        try {
            if (db == null) {
                throw new DatabaseException("3002");
            }
            db.delete("datas", null, null);
            keys = db.query("datas", null, null, null, null, null, null);
            if (keys == null || keys.getCount() != 0) {
                throw new DatabaseException("3001");
            }
        } catch (SQLException sQ) {
            throw new DatabaseException("3003");
        } finally {
            if (keys != null && !keys.isClosed()) {
                keys.close();
            }
        }
    }

    /**
     * Whenever it returns, the Vector has exactly four entries in column order 0 to 3, with null
     * for a null column. An empty table gives four nulls, so callers can index 0 to 3 without a
     * size check. Only the first row is read, and a null database throws instead of yielding the
     * empty record.
     */
    protected static Vector<byte[]> loadRecord(SQLiteDatabase db)
            throws InvalidParameterException, DatabaseException {

        Vector<byte[]> result = new Vector<byte[]>(4);
        Cursor cursor = null;
        try {
            if (db != null) {
                cursor = db.query("datas", null, null, null, null, null, null);
                if (cursor.getCount() > 0) {
                    // A new cursor sits before the first row, so it must be moved onto that row
                    // before any column is read.
                    if (!cursor.isFirst()) {
                        cursor.moveToFirst();
                    }

                    if (!cursor.isNull(0)) {
                        result.add(cursor.getBlob(0));
                    } else {
                        result.add(null);
                    }

                    if (!cursor.isNull(1)) {
                        result.add(cursor.getBlob(1));
                    } else {
                        result.add(null);
                    }


                    if (!cursor.isNull(2)) {
                        result.add(cursor.getBlob(2));
                    } else {
                        result.add(null);
                    }

                    if (!cursor.isNull(3)) {
                        result.add(cursor.getBlob(3));
                    } else {
                        result.add(null);
                    }
                } else {
                    result.add(null);
                    result.add(null);
                    result.add(null);
                    result.add(null);
                }
            } else {
                throw new DatabaseException("3026");
            }
        } catch (SQLException sQ) {
            throw new DatabaseException("3027");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Maps vector positions 0 to 3 onto the four named columns and writes only as many columns as
     * the vector has entries. On update, for example, a two-entry vector leaves the last two
     * columns unchanged. A null entry is written as SQL NULL. A null vector or database gives
     * InvalidParameterException.
     */
    protected static void saveRecord(SQLiteDatabase db, Vector<byte[]> keys) throws InvalidParameterException, DatabaseException {

        Cursor cursor = null;
        try {
            if (keys != null && db != null) {

                ContentValues values = new ContentValues();
                if (keys.size() > 0) {
                    values.put("KEYVALUEIMEI", keys.get(0));
                }

                if (keys.size() > 1) {
                    values.put("KEYVALUEMAC", keys.get(1));
                }

                if (keys.size() > 2) {
                    values.put("KEYVALUEALTIMEI", keys.get(2));
                }

                if (keys.size() > 3) {
                    values.put("KEYVALUEHWSN", keys.get(3));
                }

                // The query only counts rows, which decides between update and insert.
                cursor = db.query("datas", null, null, null, null, null, null);
                if (cursor.getCount() > 0) {
                    //update only the record with id '1'
                    if (db.update("datas", values, "rowid=1", null) == -1) {
                        throw new DatabaseException("3014");
                    }
                } else {
                    // insert reports failure by returning -1 instead of throwing, hence the
                    // explicit check.
                    if (db.insert("datas", null, values) == -1) {
                        throw new DatabaseException("3015");
                    }
                }
            } else {
                throw new InvalidParameterException();
            }
        } catch (SQLException sQ) {
            throw new DatabaseException("3016");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }
}
