package io.moj.mobile.android.motion.util

import android.content.Context
import android.text.format.DateUtils
import io.moj.java.sdk.model.Trip
import io.moj.mobile.android.motion.R
import io.moj.java.sdk.model.enums.HarshEventType
import io.moj.java.sdk.model.values.HarshEvent

/** The tag that marks a business trip. */
const val BUSINESS_TAG = "business"

val Trip.hasBisinessTag: Boolean
    get() = tags?.any { it.equals(BUSINESS_TAG, ignoreCase = true) } == true

/** Hard accelerations of a trip. */
val List<HarshEvent>?.rapidAccelsCount: Int
    get() = countOf(HarshEventType.ACCELERATION)

/** Hard brakings of a trip. */
val List<HarshEvent>?.harshBrakesCount: Int
    get() = countOf(HarshEventType.DECELERATION)

/** Hard turns of a trip. */
val List<HarshEvent>?.corneringCount: Int
    get() = countOf(HarshEventType.TURNING)

private fun List<HarshEvent>?.countOf(type: HarshEventType): Int =
    this?.count { it.harshEventState?.eventType == type } ?: 0

/**
 * The trip's start and end places (their address, else coordinates, else "Unknown location") and
 * times of day (empty when unknown).
 */
fun Trip.format(context: Context): FormattedTrip {
    fun place(location: io.moj.java.sdk.model.values.Location?) =
        LocationUtils.formatAddress(location) ?: context.getString(R.string.unknown_location)
    fun time(millis: Long?) =
        millis?.let { DateUtils.formatDateTime(context, it, DateUtils.FORMAT_SHOW_TIME) } ?: ""
    return FormattedTrip(place(startLocation), place(endLocation), time(startTimestamp), time(endTimestamp))
}
