package io.moj.mobile.android.motion.data.database;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Creates and upgrades the app's encrypted database: one table per registered entity, each with a
 * unique index on its Id column.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    static final String DATABASE_NAME = "motion.db";
    /**
     * Raise with every change of an entity's fields; Cupboard adds the new columns on upgrade.
     */
    static final int DATABASE_VERSION = 1;

    private final Context context;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context.getApplicationContext();
    }

    @Override public void onCreate(SQLiteDatabase db) {
        DatabaseWrapper.wrap(context, db).createTables(context);
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DatabaseWrapper.wrap(context, db).upgradeTables(context);
    }
}
