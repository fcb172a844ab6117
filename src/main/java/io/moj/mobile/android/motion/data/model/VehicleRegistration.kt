/*
 * Holds a vehicle's registration details, with every field nullable and mutable, so any of them
 * can be left unset.
 */
package io.moj.mobile.android.motion.data.model

import java.util.Date

data class VehicleRegistration(
    var licensePlate: String? = null,
    var expirationDate: Date? = null,
    var country: String? = null,
    var state: String? = null,
    var county: String? = null,
    var registrationFee: Float? = null,
    var currency: String? = null
)
