package io.moj.mobile.android.motion.data.model

/**
 * The services reported done for the interval at [serviceDistance] (its distanceKey).
 */
data class UpdatedServiceSchedule(
    var completedItems: List<CompletedItem>,
    var serviceDistance: Int
)
