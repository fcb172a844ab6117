package io.moj.mobile.android.motion.util

import android.content.Context
import io.moj.java.sdk.model.enums.SpeedUnit
import io.moj.java.sdk.model.stream.Settings
import io.moj.java.sdk.model.values.Speed
import io.moj.mobile.android.motion.data.model.VehicleActivitySettings
import io.moj.mobile.android.motion.data.util.UnitConversionManager
import kotlin.math.roundToInt

object SettingsUtils {

    /** The speed alert threshold until the user picks one, in km/h. */
    const val DEFAULT_SPEED_THRESHOLD_KMH = 120f

    /** Notification settings for a vehicle that has none: every alert on, default speed threshold. */
    fun createNewSettings(): Settings = Settings().apply {
        enableTripStartActivity = true
        enableTripCompletedActivity = true
        enableLowFuelActivity = true
        enableSpeedActivity = true
        enableDisturbanceActivity = true
        enableTowActivity = true
        enableCheckEngineActivity = true
        enableLowBatteryActivity = true
        enableDtcActivity = true
        enableRecallActivity = true
        enableAirFilterMaintenanceActivity = true
        speedThreshold = Speed().apply {
            speedUnit = SpeedUnit.KILOMETERS_PER_HOUR
            value = DEFAULT_SPEED_THRESHOLD_KMH
        }
    }

    /** The speed alert threshold in the user's speed unit, rounded; the default one when unset. */
    @Suppress("UNUSED_PARAMETER")
    fun getSpeedActivityThreshold(context: Context, unitManager: UnitConversionManager, settings: VehicleActivitySettings?): Int {
        val threshold = settings?.settings?.speedThreshold
        val speed = if (threshold?.value != null || threshold?.baseValue != null) unitManager.convert(threshold)
        else unitManager.getConverter(SpeedUnit.KILOMETERS_PER_HOUR).convert(DEFAULT_SPEED_THRESHOLD_KMH)
        return speed.roundToInt()
    }
}
