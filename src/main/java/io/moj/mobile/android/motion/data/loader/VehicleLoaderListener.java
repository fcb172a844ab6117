package io.moj.mobile.android.motion.data.loader;

import io.moj.java.sdk.model.Vehicle;

/**
 * What {@link VehicleLoaderCallbacks.Listener} hears. Declared in Java so listeners may take the
 * vehicle as nullable or not; it is null when the vehicle isn't stored.
 */
public interface VehicleLoaderListener {

    void onVehicleLoaded(Vehicle vehicle);
}
