/*
 * Loads a stored Storage entity through an EntityLoader and passes it to a listener. Callers build
 * loader arguments with newArguments and register this callback with a LoaderManager; when no id
 * is supplied, the roadside terms acceptance key is used instead. Because the listener is held
 * weakly, a collected listener silently gets no result.
 */
package io.moj.mobile.android.motion.ui.features.common.roadside

import android.content.Context
import android.os.Bundle
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.loader.EntityLoader
import io.moj.mobile.android.motion.data.model.Storage
import java.lang.ref.WeakReference

class AllstateSettingLoaderCallback(private val context: Context, listener: Listener) :
    LoaderManager.LoaderCallbacks<Storage> {

    interface Listener {
        fun onStorageSettingLoaded(data: Storage)
    }

    companion object {
        private const val ARG_ELEMENT_ID = "ARG_ELEMENT_ID"

        fun newArguments(elementId: String) = Bundle().apply {
            putString(ARG_ELEMENT_ID, elementId)
        }

        fun newInstance(context: Context, listener: Listener): AllstateSettingLoaderCallback =
            AllstateSettingLoaderCallback(context, listener)
    }

    /**
     * Held weakly so a pending load does not keep the listener reachable after its owner goes
     * away.
     */
    private val weakListener: WeakReference<Listener> = WeakReference(listener)

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Storage> {
        // Loads the stored setting for the given element id, defaulting to the roadside terms
        // acceptance setting
        val elementId = args?.getString(ARG_ELEMENT_ID) ?: context.getString(R.string.roadside_terms_acceptance_key)
        return EntityLoader(context, Storage::class.java, elementId)
    }

    override fun onLoadFinished(loader: Loader<Storage>, data: Storage?) {
        // A null result is dropped, so the listener only ever receives a loaded entity.
        if (data != null) {
            // Get the listener if it is not null
            weakListener.get()?.onStorageSettingLoaded(data)
        }
    }

    override fun onLoaderReset(loader: Loader<Storage>) {
    }
}
