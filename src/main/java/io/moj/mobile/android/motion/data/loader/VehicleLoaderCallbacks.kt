/*
 * Builds an EntityLoader for the vehicle id in the loader arguments and passes each result to
 * onVehicleLoaded, which Listener takes from VehicleLoaderListener.
 */
package io.moj.mobile.android.motion.data.loader

import android.content.Context
import android.os.Bundle
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import io.moj.java.sdk.model.Vehicle

/**
 * Loads one stored vehicle, again whenever the stored vehicles change.
 */
class VehicleLoaderCallbacks(private val context: Context, private val listener: Listener) :
    LoaderManager.LoaderCallbacks<Vehicle> {

    companion object {
        private const val ARG_VEHICLE_ID = "ARG_VEHICLE_ID"

        fun newArguments(vehicleId: String?): Bundle {
            val bundle = Bundle()
            bundle.putString(ARG_VEHICLE_ID, vehicleId)
            return bundle
        }

        fun newInstance(context: Context, listener: Listener): VehicleLoaderCallbacks {
            return VehicleLoaderCallbacks(context, listener)
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Vehicle> {
        // A null Bundle or an absent id reaches EntityLoader as null.
        return EntityLoader(context, Vehicle::class.java, args?.getString(ARG_VEHICLE_ID))
    }

    override fun onLoadFinished(loader: Loader<Vehicle>, data: Vehicle?) {
        listener.onVehicleLoaded(data)
    }

    override fun onLoaderReset(loader: Loader<Vehicle>) {
    }

    /**
     * This adds no methods of its own; implementers get onVehicleLoaded from
     * VehicleLoaderListener.
     */
    interface Listener : VehicleLoaderListener
}
