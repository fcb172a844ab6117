package io.moj.mobile.android.motion.data.model

import io.moj.java.sdk.model.values.Aggregate

/**
 * A day's aggregate of a vehicle reading (battery voltage for the battery chart): the SDK's
 * average and count, plus the end of the period (epoch millis) and the reading's units.
 */
class VehicleAggregate(
    var endDate: Long? = null,
    var units: String? = null
) : Aggregate()
