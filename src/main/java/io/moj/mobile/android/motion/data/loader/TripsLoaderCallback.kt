/*
 * Creates a TripsLoader for the vehicle id given in the loader arguments and hands every result to
 * the Listener as a non-null list.
 */
package io.moj.mobile.android.motion.data.loader

import android.content.Context
import android.os.Bundle
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import io.moj.java.sdk.model.Trip

/**
 * Loads the stored trips of one vehicle, the last ended first.
 */
class TripsLoaderCallback(private val context: Context, private val listener: Listener) :
    LoaderManager.LoaderCallbacks<List<Trip>> {

    companion object {
        private const val ARG_VEHICLE_ID = "ARG_VEHICLE_ID"

        /**
         * This must be the Bundle given to the LoaderManager, since onCreateLoader reads only this
         * key.
         */
        fun newArguments(vehicleId: String): Bundle {
            val bundle = Bundle()
            bundle.putString(ARG_VEHICLE_ID, vehicleId)
            return bundle
        }

        fun newInstance(context: Context, listener: Listener): TripsLoaderCallback {
            return TripsLoaderCallback(context, listener)
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<Trip>> {
        // Without arguments or an id, TripsLoader gets an empty string rather than null.
        return TripsLoader(context, args?.getString(ARG_VEHICLE_ID) ?: "")
    }

    override fun onLoadFinished(loader: Loader<List<Trip>>, data: List<Trip>?) {
        // A null load result is reported as an empty list.
        listener.onTripsLoaded(data ?: emptyList())
    }

    override fun onLoaderReset(loader: Loader<List<Trip>>) {
    }

    interface Listener {
        fun onTripsLoaded(trips: List<Trip>)
    }
}
