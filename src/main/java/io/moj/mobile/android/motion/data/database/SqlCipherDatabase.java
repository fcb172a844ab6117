/*
 * Adapts a SQLCipher database to Cupboard's CupboardDatabase so that a Cupboard compartment can
 * run on an encrypted database. Each data call catches IllegalStateException, which it logs as the
 * database not being open, and SQLiteMisuseException, turning them into a return value. That value
 * is -1 for inserts and replaces, 0 rows for updates and deletes, a null cursor for queries, and
 * nothing for execSQL. Other exceptions, including other SQLiteException subclasses, still
 * propagate. The transaction methods pass straight through without catching anything.
 */
package io.moj.mobile.android.motion.data.database;

import android.content.ContentValues;
import android.database.Cursor;

import io.moj.java.sdk.logging.Log;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteMisuseException;

import nl.qbusict.cupboard.CupboardDatabase;

/**
 * Cupboard wrapper around SqlCipher's {@link SQLiteDatabase}
 */
public class SqlCipherDatabase implements CupboardDatabase {
    private static final String TAG = SqlCipherDatabase.class.getSimpleName();

    private SQLiteDatabase database;

    SqlCipherDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Callers must treat -1 as no row written. A constraint violation is not caught here and still
     * throws.
     */
    @Override public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        try {
            return database.insertOrThrow(table, nullColumnHack, values);
        } catch( IllegalStateException e )
        {
            Log.e(TAG, "Attempted to insert data while the database is not open.");
            return -1;
        } catch( SQLiteMisuseException e )
        {
            Log.e(TAG, "Error running SQL operation. ", e);
            return -1;
        }
    }

    @Override public long replaceOrThrow(String table, String nullColumnHack, ContentValues values) {
        try {
            return database.replaceOrThrow(table, nullColumnHack, values);
        } catch( IllegalStateException e )
        {
            Log.e(TAG, "Attempted to replace data while the database is not open.");
            return -1;
        } catch( SQLiteMisuseException e )
        {
            Log.e(TAG, "Error running SQL operation. ", e);
            return -1;
        }
    }

    /**
     * A return of 0 cannot be told apart from an update that matched no rows.
     */
    @Override public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
       try {
           return database.update(table, values, whereClause, whereArgs);
       } catch( IllegalStateException e )
       {
           Log.e(TAG, "Attempted to update data while the database is not open.");
           return 0;
       } catch( SQLiteMisuseException e )
       {
           Log.e(TAG, "Error running SQL operation. ", e);
           return 0;
       }
    }

    /**
     * A null cursor comes back on failure, so callers must check for null before reading.
     */
    @Override
    public Cursor query(boolean distinct, String table, String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
       try {
           return database
               .query(distinct, table, projection, selection, selectionArgs, groupBy, having,
                   orderBy, limit);
       } catch( IllegalStateException e )
       {
           Log.e(TAG, "Attempted to query data while the database is not open.");
           return null;
       } catch( SQLiteMisuseException e )
       {
           Log.e(TAG, "Error running SQL operation. ", e);
           return null;
       }
    }

    @Override public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return database.rawQuery(sql, selectionArgs);
        } catch( IllegalStateException e )
        {
            Log.e(TAG, "Attempted to raw-query data while the database is not open.");
            return null;
        } catch( SQLiteMisuseException e )
        {
            Log.e(TAG, "Error running SQL operation. ", e);
            return null;
        }
    }

    /**
     * As with update, 0 covers both a failed call and a call that matched no rows.
     */
    @Override public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return database.delete(table, whereClause, whereArgs);
        } catch( IllegalStateException e )
        {
            Log.e(TAG, "Attempted to delete data while the database is not open.");
            return 0;
        } catch( SQLiteMisuseException e )
        {
            Log.e(TAG, "Error running SQL operation. ", e);
            return 0;
        }
    }

    /**
     * Transaction calls are forwarded without any catch, so their exceptions reach the caller
     * unchanged.
     */
    @Override public boolean inTransaction() {
        return database.inTransaction();
    }

    @Override public void beginTransaction() {
        database.beginTransaction();
    }

    @Override public void yieldIfContendedSafely() {
        database.yieldIfContendedSafely();
    }

    @Override public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    @Override public void endTransaction() {
        database.endTransaction();
    }

    /**
     * Failures are only logged, and the caller gets no sign that the statement did not run.
     */
    @Override public void execSQL(String sql) {
        try {
            database.execSQL(sql);
        } catch( IllegalStateException e )
        {
            Log.e(TAG, "Attempted to execute SQL while the database is not open.");
        } catch( SQLiteMisuseException e )
        {
            Log.e(TAG, "Error running SQL operation. ", e);
        }
    }
}
