/*
 * Bridges LoaderManager to a GeofencesLoader: the manager asks this object for a loader, and the
 * finished geofence list is handed unchanged to the Listener. Nothing is cached here, so each
 * onLoadFinished call forwards whatever list the loader produced, including null.
 */
package io.moj.mobile.android.motion.data.loader

import android.content.Context
import android.os.Bundle

import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader

import io.moj.mobile.android.motion.data.model.Geofence

class GeofencesLoaderCallback(private val context: Context, private val listener: Listener) : LoaderManager.LoaderCallbacks<List<Geofence>> {

    /**
     * The id and args are ignored, so every loader created here is a new GeofencesLoader.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<Geofence>> {
        return GeofencesLoader(context)
    }

    override fun onLoadFinished(loader: Loader<List<Geofence>>, data: List<Geofence>?) {
        listener.onGeofenceListLoaded(data)
    }

    override fun onLoaderReset(loader: Loader<List<Geofence>>) {
        // No implementation
    }

    interface Listener {
        fun onGeofenceListLoaded(geofenceList: List<Geofence>?)
    }

    companion object {
        fun newInstance(context: Context, listener: Listener): GeofencesLoaderCallback {
            return GeofencesLoaderCallback(context, listener)
        }
    }
}
