package io.moj.mobile.android.motion.data.model.parking

/**
 * A booking of the car park [popId] from [startTimestamp] to [endTimestamp] (epoch millis), paid
 * with the card [paymentMethodId]. Changing a booking sends only the new times.
 */
data class ParkingReservationRequest(
    val popId: String? = null,
    val startTimestamp: Long,
    val endTimestamp: Long,
    val paymentMethodId: String? = null
)
