/*
 * Stores one entity field as a TEXT column: strings are written and read as they are, and any
 * other type is stored as Gson JSON. Parsing borrows a reader from a pool shared by every
 * converter the factory makes. The finally block returns the reader whenever one was checked out.
 */
package io.moj.mobile.android.motion.data.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.data.util.ObjectPool;
import io.moj.mobile.android.motion.data.util.ReusableJsonReader;

import java.io.StringReader;
import java.lang.reflect.Type;

import nl.qbusict.cupboard.convert.EntityConverter;
import nl.qbusict.cupboard.convert.FieldConverter;

class GsonFieldConverter<T> implements FieldConverter<T> {
    private static final String TAG = GsonFieldConverter.class.getSimpleName();

    private final Type type;
    private final Gson gson;
    private final ObjectPool<ReusableJsonReader> readerPool;

    GsonFieldConverter(Type type, Gson gson, ObjectPool<ReusableJsonReader> readerPool) {
        this.type = type;
        this.gson = gson;
        this.readerPool = readerPool;
    }

    @SuppressWarnings("unchecked")
    @Override public T fromCursorValue(Cursor cursor, int columnIndex) {
        String json = cursor.getString(columnIndex);

        // String fields skip JSON, so a stored value of abc reads back as abc rather than failing
        // to parse as JSON.
        if(type.equals(String.class))
            return (T)json;

        // Parses through a reader borrowed from the shared pool. The reader is returned whether or
        // not the parse succeeds.
        ObjectPool.PoolReference<ReusableJsonReader> reader = null;
        try {
            reader =
                readerPool.checkout();

            // Any exception, including one from the pool, falls back to parsing the string
            // directly. A NULL column makes the StringReader constructor throw, and Gson then
            // returns null for the null string.
            return gson.fromJson(reader.getValue().recycle(new StringReader(json)), type);
        } catch( Exception e )
        {
            // Handle this exception by simply parsing the string.
            Log.w(TAG, "Error reusing reader from pool", e);
            return gson.fromJson(json, type);
        } finally {
            if (reader != null)
                readerPool.checkin(reader);
        }
    }

    @SuppressWarnings("unchecked")
    @Override public void toContentValue(T value, String key, ContentValues values) {
        // Mirrors fromCursorValue: strings are stored raw and everything else is serialized to
        // JSON.
        if(type.equals(String.class))
            values.put(key, (String)value);
        else
            values.put(key, gson.toJson(value));
    }

    @Override public EntityConverter.ColumnType getColumnType() {
        return EntityConverter.ColumnType.TEXT;
    }
}
