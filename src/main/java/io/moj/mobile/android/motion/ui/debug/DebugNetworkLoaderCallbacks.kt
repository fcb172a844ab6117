package io.moj.mobile.android.motion.ui.debug

import android.content.Context
import android.os.Bundle
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import io.moj.mobile.android.motion.data.loader.ListLoader
import io.moj.mobile.android.motion.data.model.NetworkRequestResponse

/**
 * Loads the logged network requests (written by LoggingCallback while debug info is on), the
 * latest first, and reloads them whenever a new one is logged.
 */
class DebugNetworkLoaderCallbacks(private val context: Context, private val listener: Listener) :
    LoaderManager.LoaderCallbacks<List<NetworkRequestResponse>> {

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<NetworkRequestResponse>> {
        return ListLoader(context, NetworkRequestResponse::class.java)
            .withDescending(ORDER_BY_TIMESTAMP)
    }

    override fun onLoadFinished(loader: Loader<List<NetworkRequestResponse>>, data: List<NetworkRequestResponse>?) {
        listener.onDataLoaded(data)
    }

    override fun onLoaderReset(loader: Loader<List<NetworkRequestResponse>>) {
    }

    interface Listener {
        fun onDataLoaded(data: List<NetworkRequestResponse>?)
    }

    companion object {
        private const val ORDER_BY_TIMESTAMP = "timestamp"
    }
}
