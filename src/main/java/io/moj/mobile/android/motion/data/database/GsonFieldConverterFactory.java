/*
 * Hands Cupboard a GsonFieldConverter for each field type, all sharing one Gson and one pool of
 * reusable JSON readers. It also serves as that pool's factory.
 */
package io.moj.mobile.android.motion.data.database;

import com.google.gson.Gson;

import io.moj.java.sdk.logging.Log;
import io.moj.mobile.android.motion.data.util.ObjectPool;
import io.moj.mobile.android.motion.data.util.ReusableJsonReader;

import java.io.StringReader;
import java.lang.reflect.Type;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.convert.FieldConverter;
import nl.qbusict.cupboard.convert.FieldConverterFactory;

public class GsonFieldConverterFactory implements FieldConverterFactory,
    ObjectPool.Factory<ReusableJsonReader> {
    private static final String TAG = GsonFieldConverterFactory.class.getSimpleName();
    /**
     * Serves as the placeholder source for new readers. Converters replace it through recycle
     * before each parse.
     */
    private static final StringReader EMPTY_READER = new StringReader("{}");

    private final Gson gson;
    private final ObjectPool<ReusableJsonReader> jsonReaderPool;

    public GsonFieldConverterFactory(Gson gson) {
        this.gson = gson;
        this.jsonReaderPool = new ObjectPool<>(this);
    }

    /**
     * Creates a new converter on each request; what they share is the pool, not the converter.
     */
    @Override public FieldConverter<?> create(Cupboard cupboard, Type type) {
        return new GsonFieldConverter<Object>(type, gson, jsonReaderPool);
    }

    @Override public ReusableJsonReader onCreate() {
        Log.d(TAG, "Creating new reader (now " + (jsonReaderPool.size() + 1) + ")");
        return new ReusableJsonReader(EMPTY_READER);
    }

    /**
     * Check-in and checkout do nothing, so a reader keeps its last input until the next recycle.
     */
    @Override public void onCheckin( ReusableJsonReader reusableJsonReader ) {
        // no op
    }

    @Override public void onCheckout( ReusableJsonReader reusableJsonReader ) {
        // no op
    }
}
