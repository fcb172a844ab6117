/*
 * Builds an EntityLoader for the VinRecord whose Id is the VIN from the loader arguments, and
 * forwards each result, null included, to the Listener.
 */
package io.moj.mobile.android.motion.data.loader

import android.content.Context
import android.os.Bundle
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import io.moj.mobile.android.motion.data.model.vehicles.VinRecord

/**
 * Loads the stored record of one VIN (its Id is the VIN); null until it is stored.
 */
class VinRecordLoaderCallback(private val context: Context, private val listener: Listener) :
    LoaderManager.LoaderCallbacks<VinRecord> {

    companion object {
        private const val ARG_VIN = "ARG_VIN"

        /**
         * A null VIN is stored as it is and reaches EntityLoader as null, and so does a VIN
         * missing from the Bundle.
         */
        fun newArguments(vin: String?): Bundle {
            val bundle = Bundle()
            bundle.putString(ARG_VIN, vin)
            return bundle
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<VinRecord> {
        return EntityLoader(context, VinRecord::class.java, args?.getString(ARG_VIN))
    }

    override fun onLoadFinished(loader: Loader<VinRecord>, data: VinRecord?) {
        listener.onVinRecordLoaded(data)
    }

    /**
     * Nothing is kept here, so a reset needs no cleanup.
     */
    override fun onLoaderReset(loader: Loader<VinRecord>) {
    }

    interface Listener {
        fun onVinRecordLoaded(vinRecord: VinRecord?)
    }
}
