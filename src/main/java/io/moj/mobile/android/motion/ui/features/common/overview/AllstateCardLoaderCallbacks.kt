package io.moj.mobile.android.motion.ui.features.common.overview

import android.content.Context
import android.os.Bundle
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import io.moj.mobile.android.motion.data.model.allstate.AllstateActiveRequestResponse
import io.moj.mobile.android.motion.data.model.allstate.enums.AllstateRequestStatus
import io.moj.mobile.android.motion.ui.features.common.roadside.AllstateLoaderCallbacks
import io.moj.mobile.android.motion.ui.home.contextualcard.RoadsideCardData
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
        private val FINISHED = setOf(AllstateRequestStatus.COMPLETED, AllstateRequestStatus.CANCELLED)

        fun newArguments(vin: String) = AllstateLoaderCallbacks.newArguments(vin)

        fun newInstance(context: Context, listener: Listener) = AllstateCardLoaderCallbacks(context, listener)
    }

    private val listenerRef = WeakReference(listener)

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<AllstateActiveRequestResponse>> =
        AllstateLoaderCallbacks.newLoader(context, args)

    override fun onLoadFinished(loader: Loader<List<AllstateActiveRequestResponse>>, data: List<AllstateActiveRequestResponse>?) {
        val request = data?.firstOrNull()?.takeIf { it.status != null && it.status !in FINISHED }
        listenerRef.get()?.onAllstateLoaded(request?.let { RoadsideCardData.newInstance(it) })
    }

    override fun onLoaderReset(loader: Loader<List<AllstateActiveRequestResponse>>) {
    }
}
