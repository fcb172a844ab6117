/*
 * Loads the timeline of one vehicle for a fixed time window and reshapes it before handing it to a
 * Listener. onCreateLoader builds a TimeLineLoader from the constructor arguments. onLoadFinished
 * sorts the result newest first, then lets processData fold the events of each completed trip into
 * or after that trip. It reports whether this is the first delivery for this instance.
 */
package io.moj.mobile.android.motion.data.loader

import android.content.Context
import android.os.Bundle
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import io.moj.mobile.android.motion.data.model.timeline.TimelineItem
import io.moj.mobile.android.motion.data.model.timeline.TimelineType

/**
 * The constructor is private, so instances are made only through newInstance.
 */
class CarTimelineLoaderCallbacks private constructor(
        private val context: Context,
        private val vehicleId: String,
        private val startTimestamp: Long,
        private val endTimestamp: Long,
        private val listener: Listener
) : LoaderManager.LoaderCallbacks<List<TimelineItem>> {

    /**
     * Stays false until the first onLoadFinished returns, so isFirstLoad is true just once per
     * instance, even if the loader delivers again.
     */
    private var initialized = false

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<TimelineItem>> {
        return TimeLineLoader(context, vehicleId, startTimestamp, endTimestamp)
    }

    override fun onLoadFinished(loader: Loader<List<TimelineItem>>, data: List<TimelineItem>) {
        listener.onLocationsLoaded(
                vehicleId,
                startTimestamp,
                endTimestamp,
                processData(data.sortedByDescending { it.startTimeAsLong }),
                !initialized
        )

        initialized = true
    }

    /**
     * Walks newest-first items, keeping an open trip that gathers the following events. It changes
     * embeddedItems on the loaded items themselves. Example: [completed A, other X, completed C]
     * gives [A, X, C]; [completed A, other X, started B, other Y] gives [A holding X, Y].
     */
    private fun processData(items: List<TimelineItem>): List<TimelineItem> {
        val list = mutableListOf<TimelineItem>()
        var currentTripItem: TimelineItem? = null
        var item: TimelineItem?
        var type: TimelineType?
        for (i in items.indices) {
            item = items[i]
            type = item.type

            if (type != null) {
                when (type) {
                    // A newer completed trip ends the previous one, which is flattened into the
                    // list. Any embedded items the new trip arrived with are dropped before it
                    // starts gathering.
                    TimelineType.TRIP_COMPLETED -> {
                        if (currentTripItem != null) {
                            breakDownAndAddTripItems(list, currentTripItem)
                        }
                        item.embeddedItems = null

                        currentTripItem = item
                    }

                    // Health and prediction items never join a trip; they go straight into the
                    // list in their sorted place.
                    TimelineType.TIRE_PRESSURE,
                    TimelineType.OIL_LEVEL,
                    TimelineType.OIL_PRESSURE,
                    TimelineType.DTC,
                    TimelineType.AIR_FILTER_PREDICTION,
                    TimelineType.BATTERY_PREDICTION ->
                        list.add(item)

                    // A start closes the open trip, but the trip is added with its gathered items
                    // still nested, and the start item itself is dropped. With no open trip, the
                    // start is kept as a normal item.
                    TimelineType.TRIP_STARTED ->
                        if (currentTripItem != null) {
                            list.add(currentTripItem)
                            currentTripItem = null
                        } else {
                            list.add(item)
                        }
                    else -> {
                        if (currentTripItem != null) {
                            if (currentTripItem.embeddedItems == null) {
                                currentTripItem.embeddedItems = ArrayList()
                            }
                            // The elvis fallback runs only if embeddedItems is null here, which
                            // the check just above prevents.
                            currentTripItem.embeddedItems?.add(item) ?: list.add(item)
                        } else {
                            list.add(item)
                        }
                    }
                }
            } else {
                if (currentTripItem != null) {
                    if (currentTripItem.embeddedItems == null) {
                        currentTripItem.embeddedItems = ArrayList()
                    }
                    currentTripItem.embeddedItems?.add(item) ?: list.add(item)
                } else {
                    list.add(item)
                }
            }
        }
        // The oldest trip has no later completion to flush it, so it is flattened here.
        if (currentTripItem != null) {
            breakDownAndAddTripItems(list, currentTripItem)
        }

        return list
    }

    /**
     * Adds TripCompleted item to the endList and takes its embedded items and adds them to the list as well
     */
    private fun breakDownAndAddTripItems(endList:MutableList<TimelineItem>, item:TimelineItem){
        // Clearing embeddedItems before adding means the trip appears flat and its events follow
        // it as separate entries.
        val embeddedItems = item.embeddedItems
        item.embeddedItems = null
        endList.add(item)
        embeddedItems?.let { embeddedList ->
            for (embeddedItem in embeddedList) {
                endList.add(embeddedItem)
            }
        }
    }

    /**
     * Nothing is held from the loaded data, so there is nothing to release on reset.
     */
    override fun onLoaderReset(loader: Loader<List<TimelineItem>>) {

    }

    interface Listener {
        fun onLocationsLoaded(
                vehicleId: String,
                startTimestamp: Long,
                endTimestamp: Long,
                timeline: List<TimelineItem>,
                isFirstLoad: Boolean)
    }

    companion object {
        fun newInstance(context: Context, vehicleId: String, startTimestamp: Long, endTimestamp: Long, listener: Listener): CarTimelineLoaderCallbacks {
            return CarTimelineLoaderCallbacks(context, vehicleId, startTimestamp, endTimestamp, listener)
        }
    }
}
