/*
 * Connects a LoaderManager to a Listener for one vehicle's VehicleActivitySettings row.
 * newArguments puts the vehicle id into a Bundle, and onCreateLoader reads it back to build an
 * EntityLoader. Each result, null included, goes to onVehicleActivitySettingsListLoaded as a
 * single settings object, not a list.
 */
package io.moj.mobile.android.motion.data.loader;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import io.moj.mobile.android.motion.data.model.VehicleActivitySettings;

/**
 * Loads the stored notification settings of one vehicle (null when none are stored).
 */
public class VehicleActivitySettingsLoaderCallbacks implements LoaderManager.LoaderCallbacks<VehicleActivitySettings> {

    /**
     * newArguments writes this key and onCreateLoader reads it back, so both must use this same
     * constant.
     */
    private static final String ARG_VEHICLE_ID = "ARG_VEHICLE_ID";

    private final Context context;
    private final Listener listener;

    public VehicleActivitySettingsLoaderCallbacks(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static VehicleActivitySettingsLoaderCallbacks newInstance(Context context, Listener listener) {
        return new VehicleActivitySettingsLoaderCallbacks(context, listener);
    }

    public static Bundle newArguments(String vehicleId) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_VEHICLE_ID, vehicleId);
        return bundle;
    }

    /**
     * The settings row's Id is the vehicle's id.
     */
    @NonNull @Override public Loader<VehicleActivitySettings> onCreateLoader(int id, Bundle args) {
        // A null Bundle or a missing key gives a null id, which is passed on unchanged.
        String vehicleId = args != null ? args.getString(ARG_VEHICLE_ID) : null;
        return new EntityLoader<>(context, VehicleActivitySettings.class, vehicleId);
    }

    @Override public void onLoadFinished(@NonNull Loader<VehicleActivitySettings> loader, VehicleActivitySettings data) {
        listener.onVehicleActivitySettingsListLoaded(data);
    }

    /**
     * No reference to the loaded data is kept here, so there is nothing to release on reset.
     */
    @Override public void onLoaderReset(@NonNull Loader<VehicleActivitySettings> loader) {
    }

    public interface Listener {

        void onVehicleActivitySettingsListLoaded(VehicleActivitySettings vehicleActivitySettings);
    }
}
