// Stands in for SQLCipher for Android (net.zetetic:android-database-sqlcipher), which is served but whose
// native library does not load on the JVM that Robolectric runs. It hands each call of the app's
// database layer (App, data/database: CipherDatabaseFactory, DatabaseWrapper, SqlCipherDatabase) on to
// android.database.sqlite, which Robolectric runs; the key is accepted and not used (no encryption).
package net.sqlcipher.database;

import android.database.SQLException;

/** An SQLite error. */
public class SQLiteException extends SQLException {
    public SQLiteException() {
    }

    public SQLiteException(String error) {
        super(error);
    }

    /** The SQLCipher exception for an android.database.sqlite one, with it as the cause. */
    static SQLiteException from(android.database.sqlite.SQLiteException e) {
        SQLiteException translated = e instanceof android.database.sqlite.SQLiteMisuseException
                ? new SQLiteMisuseException(e.getMessage()) : new SQLiteException(e.getMessage());
        translated.initCause(e);
        return translated;
    }
}
