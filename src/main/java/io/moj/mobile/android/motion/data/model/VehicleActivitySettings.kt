package io.moj.mobile.android.motion.data.model

import io.moj.java.sdk.model.stream.Settings

/**
 * A vehicle's notification settings, kept in the app's database under the vehicle id.
 */
class VehicleActivitySettings(
    vehicleId: String? = null,
    var settings: Settings? = null
) {
    @Suppress("PropertyName")
    var _id: Long? = null

    /** The vehicle id (the database's Id column). */
    @Suppress("PropertyName")
    var Id: String? = vehicleId

    val vehicleId: String?
        get() = Id

    // Each notification's switch, read from the settings (null without settings).
    val enableTripStartActivity: Boolean? get() = settings?.enableTripStartActivity
    val enableTripCompletedActivity: Boolean? get() = settings?.enableTripCompletedActivity
    val enableLowFuelActivity: Boolean? get() = settings?.enableLowFuelActivity
    val enableSpeedActivity: Boolean? get() = settings?.enableSpeedActivity
    val enableDisturbanceActivity: Boolean? get() = settings?.enableDisturbanceActivity
    val enableTowActivity: Boolean? get() = settings?.enableTowActivity
    val enableCheckEngineActivity: Boolean? get() = settings?.enableCheckEngineActivity
    val enableDtcActivity: Boolean? get() = settings?.enableDtcActivity
    val enableLowBatteryActivity: Boolean? get() = settings?.enableLowBatteryActivity
    val enableRecallActivity: Boolean? get() = settings?.enableRecallActivity
    val enableAirFilterMaintenanceActivity: Boolean? get() = settings?.enableAirFilterMaintenanceActivity
}
