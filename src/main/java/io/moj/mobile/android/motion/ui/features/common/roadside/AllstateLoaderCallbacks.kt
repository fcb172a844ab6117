package io.moj.mobile.android.motion.ui.features.common.roadside

import android.content.Context
import android.os.Bundle
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import io.moj.mobile.android.motion.data.loader.ListLoader
import io.moj.mobile.android.motion.data.model.allstate.AllstateActiveRequestResponse
import io.moj.mobile.module.utility.android.io.db.Selection
import java.lang.ref.WeakReference

/**
 * Loads the stored roadside request of a vehicle (by VIN), the newest if there are several, and
 * loads it again whenever the stored requests change (the poller stores each new state). The
 * listener gets null when the vehicle has none.
 */
class AllstateLoaderCallbacks(private val context: Context, listener: Listener) :
    LoaderManager.LoaderCallbacks<List<AllstateActiveRequestResponse>> {

    interface Listener {
        fun onAllstateLoaded(activeRequest: RoadsideHomeData?)
    }

    companion object {
        private const val ARG_VIN = "ARG_VIN"
        private const val COLUMN_VIN = "vin"
        private const val COLUMN_REQUEST_DATE = "requestDate"

        fun newArguments(vin: String) = Bundle().apply {
            putString(ARG_VIN, vin)
        }

        fun newInstance(context: Context, listener: Listener) = AllstateLoaderCallbacks(context, listener)

        /** The stored requests of the vehicle named in [args], newest first. */
        fun newLoader(context: Context, args: Bundle?): Loader<List<AllstateActiveRequestResponse>> =
            ListLoader(context, AllstateActiveRequestResponse::class.java)
                .withSelection(Selection.equals(COLUMN_VIN, args?.getString(ARG_VIN)))
                .withDescending(COLUMN_REQUEST_DATE)
    }

    private val listenerRef = WeakReference(listener)

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<AllstateActiveRequestResponse>> =
        newLoader(context, args)

    override fun onLoadFinished(loader: Loader<List<AllstateActiveRequestResponse>>, data: List<AllstateActiveRequestResponse>?) {
        listenerRef.get()?.onAllstateLoaded(data?.firstOrNull()?.let { RoadsideHomeData.newInstance(it) })
    }

    override fun onLoaderReset(loader: Loader<List<AllstateActiveRequestResponse>>) {
    }
}
