package io.moj.mobile.android.motion.ui.features.common.overview

import android.content.Context
import android.os.Bundle
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import io.moj.mobile.android.motion.data.loader.ListLoader
import io.moj.mobile.android.motion.data.model.allstate.AllstateActiveRequestResponse
import io.moj.mobile.android.motion.data.model.allstate.enums.AllstateRequestStatus
import io.moj.mobile.android.motion.ui.home.contextualcard.RoadsideCardData
import io.moj.mobile.module.utility.android.io.db.Selection
import java.lang.ref.WeakReference

/**
 * Loads the roadside request of a vehicle (by VIN) that the overview shows as a contextual card:
 * the newest stored one while it is under way. A completed or cancelled request, or none, gives
 * null. Loads again whenever the stored requests change.
 */
class AllstateCardLoaderCallbacks(private val context: Context, listener: Listener) :
    LoaderManager.LoaderCallbacks<List<AllstateActiveRequestResponse>> {

    interface Listener {
        fun onAllstateLoaded(activeRequest: RoadsideCardData?)
    }

    companion object {
        private const val ARG_VIN = "ARG_VIN"
        private const val COLUMN_VIN = "vin"
        private const val COLUMN_REQUEST_DATE = "requestDate"

        private val FINISHED = setOf(AllstateRequestStatus.COMPLETED, AllstateRequestStatus.CANCELLED)

        fun newArguments(vin: String) = Bundle().apply {
            putString(ARG_VIN, vin)
        }

        fun newInstance(context: Context, listener: Listener) = AllstateCardLoaderCallbacks(context, listener)
    }

    private val listenerRef = WeakReference(listener)

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<AllstateActiveRequestResponse>> =
        ListLoader(context, AllstateActiveRequestResponse::class.java)
            .withSelection(Selection.equals(COLUMN_VIN, args?.getString(ARG_VIN)))
            .withDescending(COLUMN_REQUEST_DATE)

    override fun onLoadFinished(loader: Loader<List<AllstateActiveRequestResponse>>, data: List<AllstateActiveRequestResponse>?) {
        val request = data?.firstOrNull()?.takeIf { it.status != null && it.status !in FINISHED }
        listenerRef.get()?.onAllstateLoaded(request?.let { RoadsideCardData.newInstance(it) })
    }

    override fun onLoaderReset(loader: Loader<List<AllstateActiveRequestResponse>>) {
    }
}
