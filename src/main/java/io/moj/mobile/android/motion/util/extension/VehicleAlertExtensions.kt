package io.moj.mobile.android.motion.util.extension

import android.content.Context
import android.text.format.DateUtils
import io.moj.java.sdk.model.Vehicle
import io.moj.java.sdk.utils.TimeUtils

/** The server predicts the vehicle battery will fail soon. */
fun Vehicle.hasBatteryAlert(): Boolean = predictiveMaintenance?.batteryPredictiveWarning?.timestamp != null

/** The server predicts the air filter needs changing. */
fun Vehicle.hasAirFilterAlert(): Boolean = predictiveMaintenance?.airFilterPredictiveWarning?.timestamp != null

/** When the battery warning was raised, as date and time; empty without a warning. */
fun Vehicle.getFormattedBatteryAlertTimestamp(context: Context): String {
    val timestamp = predictiveMaintenance?.batteryPredictiveWarning?.timestamp ?: return ""
    return DateUtils.formatDateTime(
        context,
        TimeUtils.convertTimestampToMillis(timestamp),
        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
    )
}
