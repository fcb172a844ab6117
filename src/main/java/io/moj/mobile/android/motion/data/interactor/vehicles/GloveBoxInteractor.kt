package io.moj.mobile.android.motion.data.interactor.vehicles

/**
 * What the glovebox screens do with one vehicle's documents.
 */
interface GloveBoxInteractor {

    /** The vehicle as the glovebox shows it, from the app's database; null while it is not stored. */
    suspend fun getVehicleHeader(): GloveBoxVehicleHeader?
}
