/*
 * Connects a LoaderManager to GeofenceLoader and forwards the loaded geofence, which may be null,
 * to a Listener. Arguments must come from newArguments.
 */
package io.moj.mobile.android.motion.data.loader

import android.content.Context
import android.os.Bundle
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import io.moj.mobile.android.motion.data.model.Geofence

class GeofenceLoaderCallback(
        private val context: Context,
        private val listener: Listener
) : LoaderManager.LoaderCallbacks<Geofence> {

    companion object {

        /**
         * Equivalent to calling the constructor directly.
         */
        fun newInstance(context: Context, listener: Listener): GeofenceLoaderCallback {
            return GeofenceLoaderCallback(context, listener)
        }

        fun newArguments(geofenceId: String): Bundle {
            val bundle = Bundle()
            bundle.putString(ARG_GEOFENCE_ID, geofenceId)
            return bundle
        }

        private const val ARG_GEOFENCE_ID = "ARG_GEOFENCE_ID"
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Geofence> {
        val geofenceId = args?.getString(ARG_GEOFENCE_ID)
        // Null args or a missing id make the !! throw, so the loader must be started with the
        // Bundle from newArguments.
        return GeofenceLoader(context, geofenceId!!)
    }

    override fun onLoadFinished(loader: Loader<Geofence>, data: Geofence?) {
        listener.onGeofenceLoaded(data)
    }

    /**
     * Nothing is released on reset, and the listener is not notified.
     */
    override fun onLoaderReset(loader: Loader<Geofence>) {

    }

    interface Listener {

        fun onGeofenceLoaded(geofence: Geofence?)
    }
}
