package io.moj.mobile.android.motion.data.database;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.data.util.ContentUri;
import io.moj.mobile.module.utility.android.io.db.Selection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Serves the app's database at ContentUri's authority. The first path segment names the entity
 * (its simple class name), an optional second one the value of its "Id" column. Query parameters
 * carry a row limit, and for inserts a delete of the matching rows first (all rows of the entity
 * when no selection is given), so a list can replace what is stored in one step. The base URI
 * without an entity stands for the whole database: deleting it empties every table.
 */
public class DatabaseProvider extends ContentProvider {
    private static final String TAG = DatabaseProvider.class.getSimpleName();

    private static final String ID = "Id";

    private CipherDatabaseFactory databaseFactory;

    @Override public boolean onCreate() {
        EntityRegistry.register();
        Context context = getContext();
        databaseFactory = new CipherDatabaseFactory(context, new DatabaseHelper(context));
        return true;
    }

    @Override public String getType(Uri uri) {
        String entity = ContentUri.parseEntity(uri);
        if (entity == null) {
            return null;
        }
        String kind = ContentUri.parseId(uri) != null
                ? ContentResolver.CURSOR_ITEM_BASE_TYPE : ContentResolver.CURSOR_DIR_BASE_TYPE;
        return kind + "/vnd." + uri.getAuthority() + "." + entity;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                  String sortOrder) {
        Class<?> clazz = getEntity(uri);
        Selection where = withId(uri, selection, selectionArgs);

        DatabaseWrapper.QueryBuilderWrapper<?> query = wrap().query(clazz);
        if (where != null) {
            query.withSelection(where.getStatement(), where.getArgs());
        }
        if (projection != null) {
            query.withProjection(projection);
        }
        if (!TextUtils.isEmpty(sortOrder)) {
            query.orderBy(sortOrder);
        }
        Integer limit = ContentUri.parseLimit(uri);
        if (limit != null) {
            query.limit(limit);
        }

        Cursor cursor = query.getCursor();
        if (cursor != null) {
            cursor.setNotificationUri(getContentResolver(), uri);
        }
        return cursor;
    }

    /**
     * Inserts the row, or updates the stored row with the same Id. Returns the item URI of that Id.
     */
    @Override public Uri insert(Uri uri, ContentValues values) {
        Class<?> clazz = getEntity(uri);
        Set<String> ids = new LinkedHashSet<>();

        SQLiteDatabase database = databaseFactory.getWritableDatabase();
        DatabaseWrapper wrapper = DatabaseWrapper.wrap(getContext(), database);
        database.beginTransaction();
        try {
            deleteFirst(wrapper, clazz, uri);
            String id = put(wrapper, clazz, values);
            if (id != null) {
                ids.add(id);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        notifyChange(clazz, ids);
        return ids.isEmpty() ? null : ContentUri.forEntityItem(clazz, ids.iterator().next());
    }

    /**
     * Writes all rows in one transaction and notifies once.
     */
    @Override public int bulkInsert(Uri uri, ContentValues[] valuesArray) {
        Class<?> clazz = getEntity(uri);
        Set<String> ids = new LinkedHashSet<>();

        SQLiteDatabase database = databaseFactory.getWritableDatabase();
        DatabaseWrapper wrapper = DatabaseWrapper.wrap(getContext(), database);
        database.beginTransaction();
        try {
            deleteFirst(wrapper, clazz, uri);
            for (ContentValues values : valuesArray) {
                String id = put(wrapper, clazz, values);
                if (id != null) {
                    ids.add(id);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        notifyChange(clazz, ids);
        return ids.size();
    }

    /**
     * Values that carry an Id and no selection (a whole entity being stored again) update the row
     * of that Id, or insert it. Otherwise the matching rows are updated.
     */
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Class<?> clazz = getEntity(uri);
        DatabaseWrapper wrapper = wrap();
        Set<String> ids = new LinkedHashSet<>();
        int count;

        if (selection == null && values.getAsString(ID) != null) {
            String id = put(wrapper, clazz, values);
            count = id != null ? 1 : 0;
            if (id != null) {
                ids.add(id);
            }
        } else {
            Selection where = withId(uri, selection, selectionArgs);
            values.remove(BaseColumns._ID);
            count = where != null
                    ? wrapper.update(clazz, values, where.getStatement(), where.getArgs())
                    : wrapper.update(clazz, values, null);
            addId(ids, uri);
        }

        if (count > 0) {
            notifyChange(clazz, ids);
        }
        return count;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        String entity = ContentUri.parseEntity(uri);
        if (entity == null) {
            return deleteAll();
        }

        Class<?> clazz = getEntity(uri);
        Selection where = withId(uri, selection, selectionArgs);
        DatabaseWrapper wrapper = wrap();
        int count = where != null
                ? wrapper.delete(clazz, where.getStatement(), where.getArgs())
                : wrapper.deleteAll(clazz);

        if (count > 0) {
            Set<String> ids = new LinkedHashSet<>();
            addId(ids, uri);
            notifyChange(clazz, ids);
        }
        return count;
    }

    // helpers

    /**
     * Empties every table in one transaction and notifies the whole provider.
     */
    private int deleteAll() {
        SQLiteDatabase database = databaseFactory.getWritableDatabase();
        DatabaseWrapper wrapper = DatabaseWrapper.wrap(getContext(), database);
        int count = 0;
        database.beginTransaction();
        try {
            for (Class<?> clazz : EntityRegistry.register().getRegisteredEntities()) {
                count += wrapper.deleteAll(clazz);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        getContentResolver().notifyChange(ContentUri.forProvider(), null);
        for (Class<?> clazz : EntityRegistry.register().getRegisteredEntities()) {
            getContentResolver().notifyChange(ContentUri.forEntity(clazz), null);
        }
        return count;
    }

    /**
     * The delete an insert URI asks for, if any: its selection, or every row of the entity.
     */
    private void deleteFirst(DatabaseWrapper wrapper, Class<?> clazz, Uri uri) {
        if (!ContentUri.parseDelete(uri)) {
            return;
        }
        Selection selection = ContentUri.parseSelection(uri);
        if (selection != null) {
            wrapper.delete(clazz, selection.getStatement(), selection.getArgs());
        } else {
            wrapper.deleteAll(clazz);
        }
    }

    /**
     * Upserts on the Id column. Cupboard's own _id is left to the database, so a row keeps its _id
     * when it is written again. A row without an Id can't be matched and is skipped.
     */
    private String put(DatabaseWrapper wrapper, Class<?> clazz, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.remove(BaseColumns._ID);
        if (row.getAsString(ID) == null) {
            Log.w(TAG, "Skipping " + clazz.getSimpleName() + " without an Id");
            return null;
        }
        return wrapper.put(getContext(), clazz, row);
    }

    /**
     * Adds "Id = ?" for the item URI's id to the given selection. Null when there is neither.
     */
    private static Selection withId(Uri uri, String selection, String[] selectionArgs) {
        String id = ContentUri.parseId(uri);
        List<String> args = new ArrayList<>();
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }

        String statement = TextUtils.isEmpty(selection) ? null : selection;
        if (id != null) {
            String idStatement = Selection.equals(ID);
            statement = statement == null ? idStatement : "(" + statement + ") AND " + idStatement;
            args.add(id);
        }

        return statement == null ? null : new Selection(statement, args.toArray(new String[0]));
    }

    private static void addId(Set<String> ids, Uri uri) {
        String id = ContentUri.parseId(uri);
        if (id != null) {
            ids.add(id);
        }
    }

    /**
     * Notifies the entity URI and each written item URI, so loaders of single items hear it too.
     */
    private void notifyChange(Class<?> clazz, Set<String> ids) {
        ContentResolver resolver = getContentResolver();
        resolver.notifyChange(ContentUri.forEntity(clazz), null);
        for (String id : ids) {
            resolver.notifyChange(ContentUri.forEntityItem(clazz, id), null);
        }
    }

    private Class<?> getEntity(Uri uri) {
        Class<?> clazz = EntityRegistry.forName(ContentUri.parseEntity(uri));
        if (clazz == null) {
            throw new IllegalArgumentException("No entity registered for " + uri);
        }
        return clazz;
    }

    private DatabaseWrapper wrap() {
        return DatabaseWrapper.wrap(getContext(), databaseFactory.getWritableDatabase());
    }

    private ContentResolver getContentResolver() {
        return getContext().getContentResolver();
    }
}
