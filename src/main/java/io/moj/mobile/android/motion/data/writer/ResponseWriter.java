/*
 * Passes a response's item list to the shared EntityWriter, which stores all items and any
 * requested delete together in one step.
 */
package io.moj.mobile.android.motion.data.writer;

import io.moj.java.sdk.model.response.DataResponse;
import io.moj.mobile.module.utility.android.io.db.Selection;

import java.util.Collections;
import java.util.List;

/**
 * Writes the items of a DataResponse (or ListResponse) as a collection of entities.
 */
public class ResponseWriter implements Writer<DataResponse<?>> {

    private final EntityWriter entityWriter;

    public ResponseWriter(EntityWriter entityWriter) {
        this.entityWriter = entityWriter;
    }

    @Override public void write(DataResponse<?> data, Class deleteClass, Selection deleteSelection) {
        List<?> items = data.getData();
        // A response with no items still goes through writeAll as an empty list, so with a
        // deleteClass only the delete runs.
        entityWriter.writeAll(items != null ? items : Collections.emptyList(), deleteClass, deleteSelection);
    }
}
