package io.moj.mobile.android.motion.data.interactor.vehicles

/**
 * [GloveBoxInteractor] of the vehicle [vehicleId].
 */
class GloveBoxDefaultInteractor(
    private val vehicleId: String,
) : GloveBoxInteractor
