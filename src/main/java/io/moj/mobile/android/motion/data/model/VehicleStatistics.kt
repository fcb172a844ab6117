package io.moj.mobile.android.motion.data.model

import io.moj.java.sdk.model.values.Volume

/**
 * Figures the server estimates for a vehicle.
 */
class VehicleStatistics(
    var estimatedFuelVolume: Volume? = null
)
