package io.moj.mobile.module.utility.android.validation

import io.moj.java.sdk.utils.TimeUtils
import io.moj.mobile.android.motion.data.model.vehicles.VinRecord

/**
 * Reads of a VIN's safety recalls.
 */
object RecallUtils {

    /**
     * The recall's notification date (an ISO timestamp) in epoch millis; a missing or unreadable
     * date gives 0, so such a recall never counts as newer than a read time.
     */
    fun getNotificationDateAsLong(recall: VinRecord.Recall): Long =
        TimeUtils.convertTimestampToMillis(recall.notificationDate)
}
