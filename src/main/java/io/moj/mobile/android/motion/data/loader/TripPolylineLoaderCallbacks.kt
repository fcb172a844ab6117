/*
 * Loads the TripPolyline row whose Id is the trip id from the loader arguments and passes it,
 * together with that id, to the Listener.
 */
package io.moj.mobile.android.motion.data.loader

import android.content.Context
import android.os.Bundle
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import io.moj.mobile.android.motion.data.model.TripPolyline

/**
 * Loads the stored route of one trip (null until it is stored).
 */
class TripPolylineLoaderCallbacks(private val context: Context, private val listener: Listener) :
    LoaderManager.LoaderCallbacks<TripPolyline> {

    companion object {
        private const val ARG_TRIP_ID = "ARG_TRIP_ID"

        /**
         * A null tripId goes into the bundle as it is and reaches EntityLoader as null.
         */
        fun newArguments(tripId: String?): Bundle {
            val bundle = Bundle()
            bundle.putString(ARG_TRIP_ID, tripId)
            return bundle
        }
    }

    private var tripId: String? = null

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<TripPolyline> {
        // Kept so the listener learns which trip a null result belongs to. A later onCreateLoader
        // on the same instance replaces it.
        tripId = args?.getString(ARG_TRIP_ID)
        return EntityLoader(context, TripPolyline::class.java, tripId)
    }

    override fun onLoadFinished(loader: Loader<TripPolyline>, data: TripPolyline?) {
        listener.onTripPolylineLoaded(tripId, data)
    }

    override fun onLoaderReset(loader: Loader<TripPolyline>) {
    }

    interface Listener {
        fun onTripPolylineLoaded(tripId: String?, tripPolyline: TripPolyline?)
    }
}
