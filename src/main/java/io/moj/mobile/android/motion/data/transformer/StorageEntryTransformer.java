package io.moj.mobile.android.motion.data.transformer;

import io.moj.java.sdk.model.response.DataResponse;
import io.moj.java.sdk.model.values.StorageEntry;
import io.moj.mobile.android.motion.data.model.Storage;

import java.util.ArrayList;
import java.util.List;

/**
 * A response listing a user's storage entries becomes the app's Storage rows (Id = the key). Any
 * other response is stored as it is.
 */
public class StorageEntryTransformer implements DataTransformer<DataResponse<?>, Object> {

    @Override public Object transform(DataResponse<?> data) {
        List<?> items = data.getData();
        if (items == null || items.isEmpty() || !(items.get(0) instanceof StorageEntry)) {
            return data;
        }

        List<Storage> storage = new ArrayList<>(items.size());
        for (Object item : items) {
            StorageEntry entry = (StorageEntry) item;
            storage.add(new Storage(entry.getKey(), entry.getValue()));
        }
        return storage;
    }
}
