package io.moj.mobile.android.motion.data.model

import java.util.Date

/**
 * The insurance details of a glovebox document. Every property defaults to null, so an empty
 * one can be built and filled field by field.
 */
data class VehicleInsurance(
    var carrier: String? = null,
    var policyNumber: String? = null,
    var contact: String? = null,
    var effectiveDate: Date? = null,
    var expirationDate: Date? = null
)
