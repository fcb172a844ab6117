/*
 * Watches the Storage row whose Id is storageKey and turns each delivered row into a three-way
 * answer for the Listener. storageKey is passed back with the answer, so one listener can serve
 * several keys. The key is fixed when the object is built, so loader arguments are not used.
 */
package io.moj.mobile.android.motion.data.loader

import android.content.Context
import android.os.Bundle
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import io.moj.mobile.android.motion.data.helper.StorageHelper
import io.moj.mobile.android.motion.data.model.Storage

/**
 * Loads whether the terms stored under [storageKey] were accepted: true or false as stored by
 * StorageHelper.updateTosStatus, null while nothing is stored.
 */
class TermsOfServiceStatusLoaderCallbacks(
    private val context: Context,
    private val listener: Listener,
    private val storageKey: String
) : LoaderManager.LoaderCallbacks<Storage> {

    companion object {
        fun newInstance(context: Context, listener: Listener, storageKey: String): TermsOfServiceStatusLoaderCallbacks {
            return TermsOfServiceStatusLoaderCallbacks(context, listener, storageKey)
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Storage> {
        return EntityLoader(context, Storage::class.java, storageKey)
    }

    override fun onLoadFinished(loader: Loader<Storage>, data: Storage?) {
        // A missing row or value gives null. Otherwise isTosAccepted trims whitespace and then
        // double quotes, so a value stored with JSON quotes around "accepted" still reads as true.
        listener.onTosResult(storageKey, StorageHelper.isTosAccepted(data?.value))
    }

    override fun onLoaderReset(loader: Loader<Storage>) {
    }

    interface Listener {
        fun onTosResult(storageKey: String, accepted: Boolean?)
    }
}
