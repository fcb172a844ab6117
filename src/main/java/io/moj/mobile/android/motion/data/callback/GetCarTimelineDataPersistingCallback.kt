package io.moj.mobile.android.motion.data.callback

import io.moj.java.sdk.model.response.DataResponse
import io.moj.java.sdk.utils.TimeUtils
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.data.model.timeline.TimelineItem
import retrofit2.Callback

/**
 * Stores a page of a vehicle's timeline. Each item is tagged with [vehicleId], its start time in
 * millis (the published time when it has none) and, as refId, the id of the trip it reports, which
 * is what the timeline loader and trip tag updates look items up by.
 */
class GetCarTimelineDataPersistingCallback(
    private val vehicleId: String,
    app: App?,
    callback: Callback<DataResponse<TimelineItem>>?
) : DataCallback<DataResponse<TimelineItem>, List<TimelineItem>>(app, callback) {

    override fun onTransform(rawResponseBody: DataResponse<TimelineItem>): List<TimelineItem> {
        val items = rawResponseBody.data ?: emptyList()
        items.forEach { item ->
            item.vehicleId = vehicleId
            item.startTimeAsLong = item.startTime?.let { TimeUtils.convertTimestampToMillis(it) }
                ?: item.getPublishedAsLong()
            if (item.refId == null) {
                item.refId = item.result?.id
            }
        }
        return items
    }
}
