package io.moj.mobile.android.motion.data.writer;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Mojio;
import io.moj.java.sdk.model.MojioObject;
import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.data.database.EntityRegistry;
import io.moj.mobile.android.motion.data.util.ContentUri;
import io.moj.mobile.module.utility.android.io.db.Selection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import nl.qbusict.cupboard.ProviderCompartment;

/**
 * Writes registered entities through the content provider: one entity, or a collection of them in
 * one step. An object of an unregistered class is stored as the registered entity of the same
 * simple name (e.g. an SDK Geofence as the app's Geofence), converted through its JSON. Mojios and
 * vehicles the server marks as deleted are removed instead of stored.
 */
public class EntityWriter implements Writer<Object> {
    private static final String TAG = EntityWriter.class.getSimpleName();

    private static final String ID = "Id";

    private final Context context;
    private final Gson gson = new Gson();

    public EntityWriter(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override public void write(Object data, Class deleteClass, Selection deleteSelection) {
        if (data instanceof Collection) {
            writeAll((Collection<?>) data, deleteClass, deleteSelection);
        } else {
            writeAll(Collections.singletonList(data), deleteClass, deleteSelection);
        }
    }

    /**
     * All items of one entity go into one bulk insert, which also carries the delete, so the
     * provider replaces the stored rows in a single transaction. With nothing to store, only the
     * delete runs.
     */
    @SuppressWarnings("unchecked")
    public void writeAll(Collection<?> data, Class deleteClass, Selection deleteSelection) {
        ProviderCompartment compartment = EntityRegistry.register().withContext(context);

        Class entityClass = null;
        List<Object> entities = new ArrayList<>();
        for (Object item : data) {
            if (item == null) {
                continue;
            }
            Object entity = toEntity(item);
            if (entity == null) {
                Log.w(TAG, "Not an entity: " + item.getClass().getName());
                continue;
            }
            if (entityClass == null) {
                entityClass = entity.getClass();
            }

            if (isDeleted(entity)) {
                String id = ((MojioObject) entity).getId();
                if (id != null) {
                    compartment.delete(ContentUri.forEntity(entity.getClass()), Selection.equals(ID), id);
                }
            } else {
                entities.add(entity);
            }
        }

        if (deleteClass != null && (entityClass == null || deleteClass.equals(entityClass))) {
            ContentUri uri = new ContentUri(deleteClass);
            if (deleteSelection != null) {
                uri.delete(deleteSelection);
            } else {
                uri.delete(true);
            }
            compartment.put(uri.toUri(), deleteClass, entities);
            return;
        }

        if (deleteClass != null) {
            // The delete names another entity than the one written: delete it on its own.
            Uri deleteUri = ContentUri.forEntity(deleteClass);
            if (deleteSelection != null) {
                compartment.delete(deleteUri, deleteSelection.getStatement(), deleteSelection.getArgs());
            } else {
                compartment.delete(deleteUri, null, (String[]) null);
            }
        }
        if (entityClass != null && !entities.isEmpty()) {
            compartment.put(ContentUri.forEntity(entityClass), entityClass, entities);
        }
    }

    /**
     * The object itself when its class is registered; otherwise the registered entity of the same
     * simple name made from its JSON; null when there is none.
     */
    private Object toEntity(Object item) {
        if (EntityRegistry.register().isRegisteredEntity(item.getClass())) {
            return item;
        }
        Class<?> entityClass = EntityRegistry.forName(item.getClass().getSimpleName());
        return entityClass != null ? gson.fromJson(gson.toJsonTree(item), entityClass) : null;
    }

    private static boolean isDeleted(Object entity) {
        return (entity instanceof Mojio && ((Mojio) entity).getDeleted())
                || (entity instanceof Vehicle && ((Vehicle) entity).getDeleted());
    }
}
