/*
 * Creates a ListLoader of SosContact sorted ascending by "name" and hands each result to the
 * Listener. It reads no arguments, so any Bundle given to the LoaderManager is ignored.
 */
package io.moj.mobile.android.motion.data.loader

import android.content.Context
import android.os.Bundle
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import io.moj.mobile.android.motion.data.model.sos.SosContact

/**
 * Loads the stored SOS contacts by name, again whenever they change.
 */
class SosContactsLoaderCallbacks(private val context: Context, private val listener: Listener) :
    LoaderManager.LoaderCallbacks<List<SosContact>> {

    companion object {
        fun newInstance(context: Context, listener: Listener): SosContactsLoaderCallbacks =
            SosContactsLoaderCallbacks(context, listener)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<SosContact>> =
        ListLoader(context, SosContact::class.java).withAscending("name")

    override fun onLoadFinished(loader: Loader<List<SosContact>>, data: List<SosContact>?) {
        // A null load result becomes an empty list, so the listener's non-null parameter is always
        // met.
        listener.onSosContactsLoaded(data ?: emptyList())
    }

    override fun onLoaderReset(loader: Loader<List<SosContact>>) {
    }

    interface Listener {
        fun onSosContactsLoaded(sosContacts: List<SosContact>)
    }
}
