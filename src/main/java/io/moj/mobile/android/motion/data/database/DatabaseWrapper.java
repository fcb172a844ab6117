/*
 * Wraps an open SQLCipher database together with a Cupboard compartment bound to that same
 * database. Together they give the app table setup, keyed reads and writes, deletes and fluent
 * queries. Most operations go through the compartment, which reaches the database via
 * SqlCipherDatabase and so gets its logged fallbacks. Index creation, the upsert in put and
 * transaction control call the SQLCipher database directly and let its exceptions through. Entity
 * converters and the list of registered entities come from the application's data manager, so
 * every Context passed in must have App as its application context.
 */
package io.moj.mobile.android.motion.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.MojioObject;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.module.utility.android.common.StringUtils;
import io.moj.mobile.module.utility.android.io.db.Selection;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.QueryResultIterable;
import nl.qbusict.cupboard.convert.EntityConverter;

@SuppressWarnings("unused")
public class DatabaseWrapper {
    private static final String TAG = DatabaseWrapper.class.getSimpleName();

    /**
     * Every entity is keyed on this column, and ID_EQUALS is the matching one-argument selection.
     */
    private static final String ID = "Id";
    private static final String ID_EQUALS = Selection.equals(ID);
    /**
     * The table name fills both placeholders, so table Trip gives CREATE UNIQUE INDEX Trip_Id_idx
     * ON Trip (Id).
     */
    private static final String CREATE_INDEX = "CREATE UNIQUE INDEX %1$s_Id_idx ON %1$s (Id)";

    private final SQLiteDatabase database;
    private final DatabaseCompartment compartment;

    /**
     * Builds the compartment from the data manager over a SqlCipherDatabase adapter of the same
     * database. Direct calls and compartment calls therefore act on one SQLiteDatabase and its
     * transactions.
     */
    public static DatabaseWrapper wrap(Context context, SQLiteDatabase database) {
        DatabaseCompartment compartment =
            DatabaseWrapper.getApp(context).getDataManager()
                .withDatabase(new SqlCipherDatabase(database));

        return new DatabaseWrapper(database, compartment);
    }

    private DatabaseWrapper(SQLiteDatabase database, DatabaseCompartment compartment) {
        this.database = database;
        this.compartment = compartment;
    }

    public void createTables(Context context) {
        compartment.createTables();
        createIndexes(context);
    }

    /**
     * Runs for every registered entity. A failure, such as an index that already exists, is logged
     * and skipped, which lets upgradeTables run this again after the tables exist.
     */
    private void createIndexes(Context context) {
        Log.i(TAG, "Creating indexes on id columns...");
        for (Class clazz : DatabaseWrapper.getApp(context).getDataManager().getRegisteredEntities()) {
            EntityConverter converter = getConverter(context, clazz);
            try {
                database.execSQL(String.format(Locale.US, CREATE_INDEX, converter.getTable()));
            } catch (SQLiteException e) {
                Log.i(TAG, "Could not create index on 'id' for " + converter.getTable(), e);
            }
        }
    }

    public void upgradeTables(Context context) {
        compartment.upgradeTables();
        createIndexes(context);
    }

    /**
     * Drops and recreates every table inside one transaction, which is marked successful once
     * createTables returns.
     */
    public void clearTables(Context context) {
        database.beginTransaction();
        dropAllTables();
        createTables(context);
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public void dropAllTables() {
        compartment.dropAllTables();
    }

    /**
     * Deletes by the entity's string Id through the Id selection and returns the number of rows
     * removed.
     */
    public <T extends MojioObject> int delete(T object) {
        return delete(object.getClass(), object.getId());
    }

    /**
     * Removes by the long id that Cupboard uses, not by the Id column.
     */
    public boolean delete(Class<?> clazz, long id) {
        return compartment.delete(clazz, id);
    }

    public int delete(Class<?> clazz, String id) {
        return delete(clazz, ID_EQUALS, id);
    }

    public int delete(Class<?> clazz, String selection, String... selectionArgs) {
        return compartment.delete(clazz, selection, selectionArgs);
    }

    private <T> T get(Class<T> clazz, String id) {
        return query(clazz).byId(id).get();
    }

    public <T> T get(Class<T> clazz, long id) {
        return compartment.get(clazz, id);
    }

    /**
     * Looks the entity up by its Id column. A null Id throws IllegalArgumentException before any
     * query is made.
     */
    public <T extends MojioObject> T get(T object) throws IllegalArgumentException {
        String id = object.getId();
        if (id == null) {
            throw new IllegalArgumentException("id of entity " + object.getClass() + " is not set");
        }
        //noinspection unchecked
        return (T) get(object.getClass(), id);
    }

    private void put(Object... value) {
        put(Arrays.asList(value));
    }

    private void put(Collection<?> collection) {
        boolean transactionAlreadySet = database.inTransaction();

        database.beginTransaction();

        try {
            for (Object object : collection) {
                put(object);
                if (!transactionAlreadySet) database.yieldIfContendedSafely();
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Flattens the value into ContentValues with its entity converter, then upserts it by its Id
     * column.
     */
    public <T> String put(Context context, T value) {
        EntityConverter<T> converter = getConverter(context, (Class<T>) value.getClass());
        ContentValues values = new ContentValues();
        converter.toValues(value, values);
        return put(context,value.getClass(),values);
    }

    /**
     * Upserts by Id: an update matching the Id runs first, and the row is inserted only when that
     * update changes no rows, which keeps the unique Id index from rejecting a repeat. For
     * example, values with Id abc on an empty table update 0 rows, insert one and return abc. A
     * second call updates 1 row and returns abc again. The result is null only when insertOrThrow
     * returns -1.
     */
    public String put(Context context, Class<?> clazz, ContentValues values){
        EntityConverter converter = getConverter(context,clazz);
        String id = values.getAsString(ID);

        int updated = update(context,clazz, values);

        if( updated < 1)
        {
            if(database.insertOrThrow(StringUtils.INSTANCE.quote(converter.getTable()), null, values) == -1) {
                return null;
            }
        }

        return id;
    }

    public <T> QueryBuilderWrapper<T> query(Class<T> clazz) {
        return new QueryBuilderWrapper<>(compartment.query(clazz));
    }

    /**
     * Updates the rows whose Id equals the Id in values, on the quoted table name. An
     * IllegalArgumentException is logged with the table, values and arguments, then rethrown.
     */
    private int update(Context context,Class<?> clazz, ContentValues values){

        final EntityConverter converter = getConverter(context,clazz);
        final String[] selectionArgs = {values.getAsString("Id")};
        try {
            return database.update(StringUtils.INSTANCE.quote(converter.getTable()), values, Selection.equals(ID), selectionArgs);
        } catch( IllegalArgumentException e )
        {
            Log.e( TAG,
                "Error updating database. Table: "+converter.getTable() + ". Values: " +
                    values.toString() + ", selection args: " + Arrays.toString( selectionArgs ) );
            throw e;
        }
    }

    public int update(Class<?> clazz, ContentValues values, String selection, String... selectionArgs) {
        return compartment.update(clazz, values, selection, selectionArgs);
    }

    /**
     * A null selection deletes every row of the entity's table, and the method returns the count.
     */
    public int deleteAll(Class<?> clazz) {
        return compartment.delete(clazz, null /*selection*/);
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    /**
     * Always marks the transaction successful before ending it, so work begun with
     * beginTransaction is committed, not rolled back.
     */
    public void endTransaction() {
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    // wrapper and helper methods

    private <T> EntityConverter<T> getConverter(Context context, Class<T> clazz) {
        return DatabaseWrapper.getApp(context).getDataManager().getEntityConverter(clazz);
    }

    private static App getApp(Context context) {
        return (App) context.getApplicationContext();
    }

    /**
     * Fluent wrapper over Cupboard's query builder. Each setter changes the wrapped builder and
     * returns this, and query, getCursor, get and list run the query as built so far.
     */
    public static class QueryBuilderWrapper<T> {

        private DatabaseCompartment.QueryBuilder<T> wrapped;

        QueryBuilderWrapper(DatabaseCompartment.QueryBuilder<T> wrapped) {
            this.wrapped = wrapped;
        }

        /**
         * Filters on the Id column, unlike byId(long), which uses Cupboard's own numeric id.
         */
        public QueryBuilderWrapper<T> byId(String id) {
            wrapped.withSelection(ID_EQUALS, id);
            return this;
        }

        public QueryBuilderWrapper<T> withSelection(String selection, String... selectionArgs) {
            wrapped.withSelection(selection, selectionArgs);
            return this;
        }

        public QueryBuilderWrapper<T> orderBy(String orderBy) {
            wrapped.orderBy(orderBy);
            return this;
        }

        public QueryBuilderWrapper<T> groupBy(String groupBy) {
            wrapped.groupBy(groupBy);
            return this;
        }

        public QueryBuilderWrapper<T> having(String having) {
            wrapped.having(having);
            return this;
        }

        public QueryBuilderWrapper<T> withProjection(String... projection) {
            wrapped.withProjection(projection);
            return this;
        }

        public QueryBuilderWrapper<T> byId(long id) {
            wrapped.byId(id);
            return this;
        }

        public QueryBuilderWrapper<T> limit(int limit) {
            wrapped.limit(limit);
            return this;
        }

        public QueryBuilderWrapper<T> offset(int offset) {
            wrapped.offset(offset);
            return this;
        }

        public QueryBuilderWrapper<T> distinct() {
            wrapped.distinct();
            return this;
        }

        public QueryResultIterable<T> query() {
            return wrapped.query();
        }

        public Cursor getCursor() {
            return query().getCursor();
        }

        public T get() {
            return query().get();
        }

        public List<T> list() {
            return query().list();
        }

    }

}
