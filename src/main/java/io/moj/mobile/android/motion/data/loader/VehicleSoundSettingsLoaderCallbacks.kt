/*
 * Creates a VehicleSoundSettingsLoader for the vehicle id found in the loader arguments and
 * forwards each result to the Listener. The loader is typed VehicleSound?, so a vehicle without a
 * sound is delivered as null.
 */
package io.moj.mobile.android.motion.data.loader

import android.content.Context
import android.os.Bundle
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import io.moj.mobile.android.motion.data.model.VehicleSound

/**
 * Loads the stored notification sound of one vehicle (null when it has none).
 */
class VehicleSoundSettingsLoaderCallbacks(private val context: Context, private val listener: Listener) :
    LoaderManager.LoaderCallbacks<VehicleSound?> {

    companion object {
        private const val ARG_VEHICLE_ID = "ARG_VEHICLE_ID"

        /**
         * The id is non-null here, so only a Bundle built some other way can lack it.
         */
        fun newArguments(vehicleId: String): Bundle {
            val bundle = Bundle()
            bundle.putString(ARG_VEHICLE_ID, vehicleId)
            return bundle
        }

        fun newInstance(context: Context, listener: Listener): VehicleSoundSettingsLoaderCallbacks {
            return VehicleSoundSettingsLoaderCallbacks(context, listener)
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<VehicleSound?> {
        // Missing arguments or a missing id become an empty string, so the loader always gets a
        // non-null id.
        return VehicleSoundSettingsLoader(context, args?.getString(ARG_VEHICLE_ID) ?: "")
    }

    override fun onLoadFinished(loader: Loader<VehicleSound?>, data: VehicleSound?) {
        listener.onVehicleSoundSettingsLoaded(data)
    }

    override fun onLoaderReset(loader: Loader<VehicleSound?>) {
    }

    interface Listener {
        fun onVehicleSoundSettingsLoaded(vehicleSound: VehicleSound?)
    }
}
