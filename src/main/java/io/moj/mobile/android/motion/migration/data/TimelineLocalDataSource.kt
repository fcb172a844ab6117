package io.moj.mobile.android.motion.migration.data

import io.moj.mobile.android.motion.data.model.timeline.TimelineItem
import io.moj.mobile.android.motion.data.util.ContentUri
import nl.qbusict.cupboard.ProviderCompartment

/**
 * The timeline entries kept in the app's database. A trip's entry is the one whose refId is the
 * trip id.
 */
class TimelineLocalDataSource(private val compartment: ProviderCompartment) {

    fun getTimelineItem(tripId: String): TimelineItem? =
        compartment.query(ContentUri.forEntity(TimelineItem::class.java), TimelineItem::class.java)
            .withSelection("${TimelineItem.REF_ID} = ?", tripId)
            .get()

    /** Replaces the stored entry; observers of timeline entries are told. */
    fun storeTimelineItem(item: TimelineItem) {
        compartment.put(ContentUri.forEntity(TimelineItem::class.java), item)
    }
}
