/*
 * Creates a VehiclesSoundSettingsLoader covering all vehicles and forwards its map, keyed by
 * vehicle id, to the Listener without changing it. The loader takes no id, so any Bundle given to
 * the LoaderManager is unused.
 */
package io.moj.mobile.android.motion.data.loader

import android.content.Context
import android.os.Bundle
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import io.moj.mobile.android.motion.data.model.VehicleSound

/**
 * Loads the stored notification sounds of all vehicles, by vehicle id (null when none are stored).
 */
class VehiclesSoundSettingsLoaderCallbacks(private val context: Context, private val listener: Listener) :
    LoaderManager.LoaderCallbacks<Map<String, VehicleSound>?> {

    companion object {
        fun newInstance(context: Context, listener: Listener): VehiclesSoundSettingsLoaderCallbacks {
            return VehiclesSoundSettingsLoaderCallbacks(context, listener)
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Map<String, VehicleSound>?> {
        return VehiclesSoundSettingsLoader(context)
    }

    override fun onLoadFinished(loader: Loader<Map<String, VehicleSound>?>, data: Map<String, VehicleSound>?) {
        // Null is passed on as it is, unlike the list callbacks, so the listener must handle both
        // null and an empty map.
        listener.onVehiclesSoundSettingsLoaded(data)
    }

    override fun onLoaderReset(loader: Loader<Map<String, VehicleSound>?>) {
    }

    interface Listener {
        fun onVehiclesSoundSettingsLoaded(vehiclesSound: Map<String, VehicleSound>?)
    }
}
