/*
 * A Gson JsonReader that can be pointed at a new Reader instead of being rebuilt. recycle closes
 * the current input if needed, then uses reflection to write the parent class's private fields by
 * name: the input, the bottom of the scope stack, the line counters, and the buffer position and
 * limit. If closing fails, or a field cannot be found or set, it logs the error and returns a
 * plain new JsonReader. Callers must therefore use the returned reader rather than assume this one
 * was reset.
 */
package io.moj.mobile.android.motion.data.util;

import com.google.gson.stream.JsonReader;

import io.moj.java.sdk.logging.Log;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;

public class ReusableJsonReader extends JsonReader {

    private static final String TAG = ReusableJsonReader.class.getSimpleName();

    private static final String FIELD_IN            = "in";
    private static final String FIELD_LIMIT         = "limit";
    private static final String FIELD_POSITION      = "pos";
    private static final String FIELD_LINE_NUMBER   = "lineNumber";
    private static final String FIELD_LINE_START    = "lineStart";

    private static final String FIELD_STACK         = "stack";

    private static final int JSON_SCOPE_EMPTY_DOCUMENT = 6;

    /**
     * Tracks closing so that recycle does not close the same input twice.
     */
    private boolean closed;

    public ReusableJsonReader(Reader in) {
        super(in);

        this.closed = false;
    }

    @Override
    public void close() throws IOException {
        this.closed = true;
        super.close();
    }

    public JsonReader recycle(Reader in) {
        try {
            if (!closed) {
                close();
            }

            closed = false;

            setField(FIELD_IN, in);
            int[] stack = (int[]) getParentField(FIELD_STACK).get(this);
            // Only the bottom stack entry is reset, to the empty-document scope value, so reading
            // starts again as a fresh document.
            stack[0] = JSON_SCOPE_EMPTY_DOCUMENT;
            setField(FIELD_LINE_NUMBER, 0);
            setField(FIELD_LINE_START, 0);
            // Zeroing the position and limit drops any characters still buffered from the previous
            // input.
            setField(FIELD_POSITION, 0);
            setField(FIELD_LIMIT, 0);
        } catch (NoSuchFieldException | IllegalAccessException | IOException e) {
            Log.e(TAG, "Error recycling Reader", e);
            return new JsonReader(in);
        }

        return this;
    }

    private void setField(String fieldName, Object value) throws NoSuchFieldException, IllegalAccessException {
        this.getParentField(fieldName).set(this, value);
    }

    private Field getParentField(String fieldName) throws NoSuchFieldException {
        // Looks the field up on the direct superclass of the runtime class and makes it
        // accessible; an unknown name throws NoSuchFieldException, which recycle catches.
        Field field = this.getClass().getSuperclass().getDeclaredField(fieldName);
        field.setAccessible(true);

        return field;
    }
}
