package io.moj.mobile.android.motion.data.writer;

import io.moj.mobile.module.utility.android.io.db.Selection;

/**
 * Persists objects of one kind into the app's database.
 *
 * @param <T> type of the data handed to the writer
 */
public interface Writer<T> {

    /**
     * Writes the data. When deleteClass is given, the stored rows of that entity that match
     * deleteSelection (every row when it is null) are deleted first, in the same operation, so the
     * stored set then mirrors the data written.
     */
    void write(T data, Class deleteClass, Selection deleteSelection);
}
