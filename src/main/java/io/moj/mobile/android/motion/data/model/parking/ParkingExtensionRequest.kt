package io.moj.mobile.android.motion.data.model.parking

/**
 * More time for a running reservation: its new end, in epoch millis.
 */
data class ParkingExtensionRequest(val endTimestamp: Long)
