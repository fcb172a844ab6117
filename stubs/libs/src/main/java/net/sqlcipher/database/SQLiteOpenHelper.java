// Stands in for SQLCipher for Android (net.zetetic:android-database-sqlcipher), which is served but whose
// native library does not load on the JVM that Robolectric runs. It hands each call of the app's
// database layer (App, data/database: CipherDatabaseFactory, DatabaseWrapper, SqlCipherDatabase) on to
// android.database.sqlite, which Robolectric runs; the key is accepted and not used (no encryption).
package net.sqlcipher.database;

import android.content.Context;

/**
 * Opens, creates and upgrades a database through an android.database.sqlite.SQLiteOpenHelper,
 * calling this helper's onCreate and onUpgrade with the database wrapped.
 */
public abstract class SQLiteOpenHelper {
    private final android.database.sqlite.SQLiteOpenHelper helper;
    private SQLiteDatabase wrapped;

    /** The factory is accepted and not used. */
    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /** Opens (creating or upgrading as needed) the database; the password is not used. */
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        try {
            return wrap(helper.getWritableDatabase());
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteException.from(e);
        }
    }

    /** Closes the open database, if any. */
    public synchronized void close() {
        helper.close();
        wrapped = null;
    }

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (wrapped == null || wrapped.database != db) {
            wrapped = new SQLiteDatabase(db);
        }
        return wrapped;
    }
}
