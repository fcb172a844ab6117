package io.moj.mobile.android.motion.ui.settings.notifications.vehicle

import androidx.annotation.StringRes
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.settings.notifications.SettingsNotification

/**
 * The notifications a vehicle sends, each one a switch of the vehicle's activity settings and a
 * sound of the user's vehicle sounds. The events are tracked when the user turns the notification
 * on or off and when the server takes or refuses the change; a notification without its own
 * events tracks none.
 */
enum class SettingsVehicleNotification(
    @StringRes override val titleResId: Int,
    @StringRes override val subTitleResId: Int,
    val notificationOnEvent: Event? = null,
    val notificationOffEvent: Event? = null,
    val notificationOnSuccessEvent: Event? = null,
    val notificationOnFailureEvent: Event? = null,
    val notificationOffSuccessEvent: Event? = null,
    val notificationOffFailureEvent: Event? = null
) : SettingsNotification {
    TRIP_START(R.string.settings_notifications_trip_start, R.string.settings_notifications_trip_start_info),
    TRIP_COMPLETE(R.string.settings_notifications_trip_complete, R.string.settings_notifications_trip_complete_info),
    LOW_FUEL(R.string.settings_notifications_low_fuel, R.string.settings_notifications_low_fuel_info),
    SPEED_LIMIT(R.string.settings_notifications_speed, R.string.settings_notifications_speed_info),
    DISTURBANCE(R.string.settings_notifications_vehicle_disturbance, R.string.settings_notifications_vehicle_disturbance_info),
    TOWING(R.string.settings_notifications_towing, R.string.settings_notifications_towing_info),
    CHECK_ENGINE(R.string.settings_notifications_check_engine, R.string.settings_notifications_check_engine_info),
    DTC(R.string.settings_notifications_dtc, R.string.settings_notifications_dtc_info),
    LOW_BATTERY(R.string.settings_notifications_low_battery, R.string.settings_notifications_low_battery_info),
    RECALLS(R.string.settings_notifications_recalls, R.string.settings_notifications_recalls_info),
    AIR_FILTER(R.string.settings_notifications_air_filter, R.string.settings_notifications_air_filter_info)
}
