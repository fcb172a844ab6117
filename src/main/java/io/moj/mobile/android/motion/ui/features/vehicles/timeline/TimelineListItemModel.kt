/*
 * Row models for the timeline list: a loading footer, a date header, and two wrappers that hold a
 * timeline item as either a completed-trip row or an event row. In the shown code formattedDate is
 * set only on date headers.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.timeline

import io.moj.mobile.android.motion.data.model.timeline.TimelineItem
import io.moj.mobile.android.motion.ui.shared.adapterDelegate.ItemModel

sealed class TimelineListItemModel : ItemModel {
    var formattedDate: String? = null
    class PageLoadingItemModel : TimelineListItemModel()
    class DateItemModel : TimelineListItemModel()
    data class TimelineItemModel(val timelineItem: TimelineItem) : TimelineListItemModel()
    data class EventItemModel(val timelineItem: TimelineItem) : TimelineListItemModel()
}
