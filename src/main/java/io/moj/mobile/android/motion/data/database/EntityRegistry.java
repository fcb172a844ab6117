package io.moj.mobile.android.motion.data.database;

import com.google.gson.Gson;

import io.moj.java.sdk.model.Mojio;
import io.moj.java.sdk.model.Trip;
import io.moj.java.sdk.model.User;
import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.data.model.DeviceConfigurationLocal;
import io.moj.mobile.android.motion.data.model.Document;
import io.moj.mobile.android.motion.data.model.Geofence;
import io.moj.mobile.android.motion.data.model.NetworkRequestResponse;
import io.moj.mobile.android.motion.data.model.Storage;
import io.moj.mobile.android.motion.data.model.TripPolyline;
import io.moj.mobile.android.motion.data.model.VehicleActivitySettings;
import io.moj.mobile.android.motion.data.model.allstate.AllstateActiveRequestResponse;
import io.moj.mobile.android.motion.data.model.sos.SosContact;
import io.moj.mobile.android.motion.data.model.timeline.TimelineItem;
import io.moj.mobile.android.motion.data.model.vehicles.VinRecord;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.CupboardBuilder;
import nl.qbusict.cupboard.CupboardFactory;

/**
 * The entities stored in the app's database and the Cupboard that maps them. Each entity is one
 * table named after its simple class name (the same name ContentUri puts in the path), with a
 * unique text "Id" column next to Cupboard's own _id. Fields Cupboard has no column type for are
 * stored as JSON text.
 */
public final class EntityRegistry {

    private static final Class<?>[] ENTITIES = {
            // SDK models
            Vehicle.class,
            Mojio.class,
            Trip.class,
            User.class,
            // App models
            TimelineItem.class,
            Storage.class,
            Geofence.class,
            DeviceConfigurationLocal.class,
            VehicleActivitySettings.class,
            TripPolyline.class,
            VinRecord.class,
            Document.class,
            AllstateActiveRequestResponse.class,
            NetworkRequestResponse.class,
            SosContact.class
    };

    private static boolean registered;

    private EntityRegistry() {
    }

    /**
     * Installs the app's Cupboard as the global one and registers every entity. Runs once; it has
     * to run before anything takes CupboardFactory.cupboard(), which the content provider and the
     * DI modules make sure of.
     */
    public static synchronized Cupboard register() {
        if (!registered) {
            Cupboard cupboard = new CupboardBuilder()
                    .registerFieldConverterFactory(new GsonFieldConverterFactory(new Gson()))
                    .useAnnotations()
                    .build();
            for (Class<?> entity : ENTITIES) {
                cupboard.register(entity);
            }
            CupboardFactory.setCupboard(cupboard);
            registered = true;
        }
        return CupboardFactory.cupboard();
    }

    /**
     * The registered entity whose simple name is the given one (the first segment of a ContentUri
     * path), or null.
     */
    public static Class<?> forName(String simpleName) {
        if (simpleName == null) {
            return null;
        }
        for (Class<?> entity : register().getRegisteredEntities()) {
            if (entity.getSimpleName().equals(simpleName)) {
                return entity;
            }
        }
        return null;
    }
}
