package io.moj.mobile.android.motion.ui.features.common.overview

/**
 * * This Interface defines an overview screen of the application
 */
interface OverviewScreen {
    /**
     * Informs the screen that a new asset was selected
     * @param assetId The new select asset id
     * @param deviceId The device id of this asset
     */
    fun onAssetChanged(assetId: String, deviceId: String?)

    /**
     * Informs the screen that a trip ended
     * @param vehicleId The vehicle id of the ended trip
     */
    fun onTripCompleted(vehicleId: String)

}
