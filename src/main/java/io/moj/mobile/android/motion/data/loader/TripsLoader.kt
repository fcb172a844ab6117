/*
 * Loads all stored trips of one vehicle from the content provider in a single query, ordered by
 * EndTimestamp with the newest first, and returns the rows without further processing.
 */
package io.moj.mobile.android.motion.data.loader

import android.content.Context

import io.moj.java.sdk.model.Trip
import io.moj.mobile.android.motion.data.util.ContentUri
import io.moj.mobile.android.motion.util.extension.app
import io.moj.mobile.module.utility.android.io.db.Order

import org.koin.android.ext.android.get

import nl.qbusict.cupboard.ProviderCompartment

class TripsLoader(context: Context, private val vehicleId: String) : AbstractLoader<List<Trip>>(context, ContentUri.forEntity(Trip::class.java)) {

    companion object {
        private val TAG = TripsLoader::class.java.simpleName
        /**
         * The single placeholder is filled with vehicleId in loadInBackground.
         */
        private const val SELECTION = "VehicleId = ?"
        /**
         * Descending order puts the trip with the latest EndTimestamp at index 0.
         */
        private val ORDER_BY = Order.descending("EndTimestamp")
    }


    override fun loadInBackground(): List<Trip> {
        return context.app.get<ProviderCompartment>()
                .query(
                        ContentUri.forEntity(Trip::class.java),
                        Trip::class.java)
                .withSelection(SELECTION, vehicleId)
                .orderBy(ORDER_BY)
                .list()
    }
}
