// Stands in for SQLCipher for Android (net.zetetic:android-database-sqlcipher), which is served but whose
// native library does not load on the JVM that Robolectric runs. It hands each call of the app's
// database layer (App, data/database: CipherDatabaseFactory, DatabaseWrapper, SqlCipherDatabase) on to
// android.database.sqlite, which Robolectric runs; the key is accepted and not used (no encryption).
package net.sqlcipher.database;

/** SQLite was used wrongly. */
public class SQLiteMisuseException extends SQLiteException {
    public SQLiteMisuseException() {
    }

    public SQLiteMisuseException(String error) {
        super(error);
    }
}
