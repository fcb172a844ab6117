package io.moj.mobile.android.motion.data.repository.vehicles

import io.moj.java.sdk.MojioRestApi

/**
 * [VehicleRepository] of the vehicle [vehicleId], served by the REST API.
 */
class VehicleDefaultRepository(
    private val service: MojioRestApi,
    private val vehicleId: String
) : VehicleRepository
