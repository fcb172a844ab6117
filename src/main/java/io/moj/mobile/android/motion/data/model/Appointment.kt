package io.moj.mobile.android.motion.data.model

/**
 * A service appointment booked at a repair shop for one vehicle. Times are epoch millis.
 */
class Appointment {
    var id: String? = null
    var vehicleId: String? = null
    var shopName: String? = null
    var shopAddress: String? = null
    var service: String? = null
    var startTime: Long = 0L
}
