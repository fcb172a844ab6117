package io.moj.mobile.android.motion.util.extension

import io.moj.mobile.android.motion.data.model.timeline.TimelineElement
import io.moj.mobile.android.motion.data.model.timeline.TimelineItem

/**
 * Copies a trip's tags onto its timeline entry (the entry's result is the trip), so the timeline
 * shows a business trip as one without reloading it.
 */
fun TimelineItem.updateTimelineTagsForTrip(tags: List<String>?) {
    val element = result ?: TimelineElement().also { result = it }
    element.tags = tags?.toList()
}
