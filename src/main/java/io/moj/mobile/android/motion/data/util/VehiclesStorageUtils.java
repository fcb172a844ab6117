/*
 * Reads the vehicle settings kept under the "Motion.Vehicles" storage key into a VehiclesStorage,
 * and updates which vehicles are shown on the map. The StorageEntry and Storage overloads parse a
 * whole VehiclesStorage. They return null on a missing entry, another key, a null value or
 * malformed JSON. The String overload writes into the shared VehiclesStorage.INSTANCE, and
 * updateShowOnMapState falls back to that instance when it is given no storage, so changes made
 * there are visible to everything holding the singleton.
 */
package io.moj.mobile.android.motion.data.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.moj.java.sdk.logging.Log;
import io.moj.java.sdk.model.Vehicle;
import io.moj.java.sdk.model.values.StorageEntry;
import io.moj.mobile.android.motion.data.model.Storage;
import io.moj.mobile.android.motion.data.model.vehicles.VehiclesStorage;

import java.util.List;

public class VehiclesStorageUtils {
    private static final String TAG = VehiclesStorageUtils.class.getSimpleName();

    public static VehiclesStorage fromStorage(StorageEntry storage, Gson gson) {
        // A null entry, or an entry under any other key, gives null instead of being parsed.
        if (storage == null || !TextUtils.equals(storage.getKey(), "Motion.Vehicles")) {
            return null;
        }

        VehiclesStorage vehiclesStorage = null;
        String value = storage.getValue();
        if (value == null) {
            return null;
        }

        try {
            // Malformed JSON is logged and turned into a null result instead of being thrown.
            vehiclesStorage = gson.fromJson(value, VehiclesStorage.class);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "Error parsing vehicle storage data", e);
            return null;
        }

        return vehiclesStorage;
    }

    /**
     * Follows the same rules as the StorageEntry overload, for the app's own Storage model.
     */
    public static VehiclesStorage fromStorage(Storage storage, Gson gson) {
        if (storage == null || !TextUtils.equals(storage.getKey(), "Motion.Vehicles")) {
            return null;
        }

        VehiclesStorage vehiclesStorage = null;
        String value = storage.getValue();
        if (value == null) {
            return null;
        }

        try {
            vehiclesStorage = gson.fromJson(value, VehiclesStorage.class);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "Error parsing vehicle storage data", e);
            return null;
        }

        return vehiclesStorage;
    }

    public static VehiclesStorage fromStorage(String storageJson, Gson gson) {
        if (storageJson == null) {
            return null;
        }

        try {
            // Replaces the container of the shared singleton instead of building a new object, so
            // results from earlier calls also see the new data.
            VehiclesStorage storage = VehiclesStorage.INSTANCE;
            storage.setContainer(gson.fromJson(
                    storageJson,
                    VehiclesStorage.VehicleContainer.class
            ));
            return storage;
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "Error parsing vehicle storage data", e);
            return null;
        }
    }

    /**
     * Returns the parse of the first non-null entry with the vehicles key; later entries with that
     * key are not read, and no match gives null.
     */
    public static VehiclesStorage fromStorageList(List<StorageEntry> storage, Gson gson) {
        if (storage != null) {
            for (StorageEntry item : storage) {
                if (item != null && TextUtils.equals(item.getKey(), "Motion.Vehicles")) {
                    return fromStorage(item, gson);
                }
            }
        }

        return null;
    }

    /**
     * Ids in show are marked visible, and entries are added for unknown ids. Every other vehicle
     * in vehicles is marked hidden, also adding entries as needed. Stored vehicles in neither list
     * keep their state. Example: vehicles A, B, C with show [A] give A true, B false, C false. A
     * null show returns storage unchanged, even when storage is null.
     */
    public static VehiclesStorage updateShowOnMapState(
            List<Vehicle> vehicles, VehiclesStorage storage, List<String> show) {
        if (show == null) {
            return storage;
        }

        if (storage == null) {
            // With no storage given, the changes go into the shared singleton.
            storage = VehiclesStorage.INSTANCE;
        }

        for (String id : show) {
            VehiclesStorage.Vehicle storageVehicle = storage.getVehicle(id);
            if (storageVehicle == null) {
                storageVehicle = new VehiclesStorage.Vehicle();
                storageVehicle.setVehicleId(id);
                storage.addVehicle(storageVehicle);
            }

            storageVehicle.setShowOnMap(true);
        }

        if (vehicles != null) {
            for (Vehicle vehicle : vehicles) {
                // Null vehicles are skipped, and ids already marked visible in the first loop are
                // not reset to hidden.
                if (vehicle != null && !show.contains(vehicle.getId())) {
                    VehiclesStorage.Vehicle storageVehicle = storage.getVehicle(vehicle.getId());
                    if (storageVehicle == null) {
                        storageVehicle = new VehiclesStorage.Vehicle();
                        storageVehicle.setVehicleId(vehicle.getId());
                        storage.addVehicle(storageVehicle);
                    }
                    storageVehicle.setShowOnMap(false);
                }
            }
        }

        return storage;
    }
}
