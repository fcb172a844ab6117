/*
 * Loads a trip by the id passed in the loader arguments. It reports the trip to the Listener
 * together with that id and a flag that is true only for the first result this instance delivers.
 */
package io.moj.mobile.android.motion.data.loader

import android.content.Context
import android.os.Bundle
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import io.moj.java.sdk.model.Trip

/**
 * Loads one stored trip, again whenever the stored trips change.
 */
class TripLoaderCallbacks(private val context: Context, private val listener: Listener) :
    LoaderManager.LoaderCallbacks<Trip> {

    companion object {
        private const val ARG_TRIP_ID = "ARG_TRIP_ID"

        fun newArguments(tripId: String?): Bundle {
            val bundle = Bundle()
            bundle.putString(ARG_TRIP_ID, tripId)
            return bundle
        }
    }

    private var tripId: String? = null
    private var initialized = false

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Trip> {
        // The id is kept in a field so onLoadFinished can report which trip was asked for, even
        // when data is null. It holds the id of the loader created most recently.
        tripId = args?.getString(ARG_TRIP_ID)
        return EntityLoader(context, Trip::class.java, tripId)
    }

    override fun onLoadFinished(loader: Loader<Trip>, data: Trip?) {
        listener.onTripLoaded(tripId, data, !initialized)
        initialized = true
    }

    override fun onLoaderReset(loader: Loader<Trip>) {
    }

    interface Listener {
        fun onTripLoaded(tripId: String?, trip: Trip?, isFirstLoad: Boolean)
    }
}
