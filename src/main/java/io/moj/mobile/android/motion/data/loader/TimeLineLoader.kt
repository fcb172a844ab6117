/*
 * Loads a vehicle's timeline items for a time window. When driver scoring is enabled, it also
 * copies scores from the matching stored trip onto each item that asks for them. Both the timeline
 * and trip entity URIs are handed to the AbstractLoader base. The scores are set on the loaded
 * item objects themselves before the same list is returned.
 */
package io.moj.mobile.android.motion.data.loader

import android.content.Context

import io.moj.java.sdk.model.Trip
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.data.model.timeline.TimelineItem
import io.moj.mobile.android.motion.data.util.ContentUri
import io.moj.mobile.android.motion.helper.supportDriverScoring

import org.koin.android.ext.android.get

import nl.qbusict.cupboard.ProviderCompartment

class TimeLineLoader(context: Context, private val vehicleId: String, private val startTimestamp: Long, private val endTimestamp: Long) :
    AbstractLoader<List<TimelineItem>>(context, ContentUri.forEntity(TimelineItem::class.java), ContentUri.forEntity(Trip::class.java)) {

    companion object {
        private const val TRIP_SELECTION = "VehicleId = ? AND Id = ?"
    }

    /**
     * The window includes its start but not its end. With start 1000 and end 2000, an item
     * starting at 1000 is included but one starting at 2000 is not. The timestamps are converted
     * to strings because selection arguments are strings.
     */
    private val timelineSelectionString = "vehicleId = ? AND startTimeAsLong >= ? AND startTimeAsLong < ?"

    override fun loadInBackground(): List<TimelineItem> {
        val app = context.applicationContext as App
        val compartment = app.get<ProviderCompartment>()

        val timelineItems =
            compartment
                .query(ContentUri.forEntity(TimelineItem::class.java), TimelineItem::class.java)
                .withSelection(timelineSelectionString, vehicleId, startTimestamp.toString(), endTimestamp.toString())
                .list()

        if (supportDriverScoring(context)) {
            timelineItems
                .filter(TimelineItem::shouldUpdateDriverScore)
                .forEach {
                    // Looks up the trip by vehicle and by the item's result id. Only the first
                    // match is used, and an item with no matching trip keeps its existing scores.
                    compartment
                        .query(ContentUri.forEntity(Trip::class.java), Trip::class.java)
                        .withSelection(TRIP_SELECTION, vehicleId, it.result?.id)
                        .list()
                        .firstOrNull()
                        ?.also { trip ->
                            it.driverScore = trip.driverScore
                            it.averageDriverScore = trip.averageDriverScore
                        }
                }
        }

        return timelineItems
    }

}
