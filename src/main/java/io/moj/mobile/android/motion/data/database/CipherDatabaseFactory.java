package io.moj.mobile.android.motion.data.database;

import android.content.Context;
import android.text.TextUtils;

import io.moj.java.sdk.auth.AccessToken;
import io.moj.mobile.android.motion.App;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Opens the SQLCipher database with a key from the authenticator, and reopens it whenever that key
 * changes.
 */
public class CipherDatabaseFactory {
    private static final String TAG = CipherDatabaseFactory.class.getSimpleName();

    private Context context;
    private SQLiteOpenHelper databaseHelper;
    private String databaseKey;

    public CipherDatabaseFactory(Context context, SQLiteOpenHelper databaseHelper) {
        this.context = context;
        this.databaseHelper = databaseHelper;
    }

    /**
     * Synchronized so that the key check, the close and the reopen cannot interleave across
     * threads.
     */
    public synchronized SQLiteDatabase getWritableDatabase() {
        // Check to see if a key exists
        String dbKey = getMostRecentKey();

        // This reads as (key seen before && key changed) || no key. A null key also closes the
        // helper, which is then reopened with null.
        if (databaseKey != null && !TextUtils.equals(dbKey, databaseKey) || dbKey == null) {
            // We've seen a database key before, but they no longer match, or there is no key.
            // Close any existing database so that it is reopened with the current key.
            databaseKey = dbKey;
            databaseHelper.close();
        } else if (databaseKey == null) {
            // First test the database open to see if everything is okay
            try {
                // First call only. If the open fails, the helper is closed and the open is retried
                // once, with the same key, at the end of the method.
                SQLiteDatabase database = databaseHelper.getWritableDatabase(dbKey);

                // Return it directly now without closing it
                databaseKey = dbKey;
                return database;
            } catch (SQLiteException e) {
                // Force reset
                databaseKey = dbKey;
                databaseHelper.close();
            }
        }

        return databaseHelper.getWritableDatabase(databaseKey);
    }

    /**
     * When no database key is stored, the access token string is used and saved as the key. Later
     * calls keep that key even after the token changes.
     */
    private String getMostRecentKey() {
        String key = getApp().getAuthenticator().getDatabaseKey();

        if (key == null) {
            AccessToken accessToken = getApp().getAuthenticator().getAccessToken();
            if (accessToken != null) {
                key = accessToken.getAccessToken();
                if (key != null) {
                    getApp().getAuthenticator().setDatabaseKey(key);
                }
            }
        }

        return key;
    }

    private App getApp() {
        return (App) context.getApplicationContext();
    }
}
