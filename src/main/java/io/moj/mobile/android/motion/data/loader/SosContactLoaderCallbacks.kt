/*
 * Turns a contact id passed in the loader arguments into an EntityLoader for SosContact and
 * forwards each result to the Listener. Callers build the arguments with newArguments and give
 * them to the LoaderManager, which hands them to onCreateLoader.
 */
package io.moj.mobile.android.motion.data.loader

import android.content.Context
import android.os.Bundle
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import io.moj.mobile.android.motion.data.model.sos.SosContact

/**
 * Loads one stored SOS contact by its id, again whenever the stored contacts change.
 */
class SosContactLoaderCallbacks(private val context: Context, private val listener: Listener) :
    LoaderManager.LoaderCallbacks<SosContact> {

    companion object {
        private const val ARG_CONTACT_ID = "ARG_CONTACT_ID"

        fun newArguments(contactId: String): Bundle = Bundle().apply {
            putString(ARG_CONTACT_ID, contactId)
        }

        fun newInstance(context: Context, listener: Listener): SosContactLoaderCallbacks =
            SosContactLoaderCallbacks(context, listener)
    }

    /**
     * A null Bundle or a missing key gives EntityLoader a null id; nothing is checked here.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<SosContact> =
        EntityLoader(context, SosContact::class.java, args?.getString(ARG_CONTACT_ID))

    /** data is null when no stored contact has the id. */
    override fun onLoadFinished(loader: Loader<SosContact>, data: SosContact?) {
        listener.onSosContactLoaded(data)
    }

    /**
     * Nothing from the loader's data is kept here, so a reset needs no cleanup.
     */
    override fun onLoaderReset(loader: Loader<SosContact>) {
    }

    interface Listener {
        fun onSosContactLoaded(sosContact: SosContact?)
    }
}
