package io.moj.mobile.android.motion.data.model

import java.util.Date

/**
 * A receipt kept in the glovebox. At most one of the subtype parts is set, and it tells what the
 * receipt was for; none means any other receipt.
 */
data class Receipt(
    var cost: Float? = null,
    var currency: String? = null,
    var issueDate: Date? = null,
    var maintenanceReceipt: Maintenance? = null,
    var fuelReceipt: Fuel? = null,
    var parkingReceipt: Parking? = null
) {
    data class Maintenance(var serviceType: String? = null, var odometer: Float? = null)

    data class Fuel(var volume: Float? = null, var fuelType: String? = null)

    data class Parking(var location: String? = null, var duration: Long? = null)
}
