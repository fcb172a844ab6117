package io.moj.mobile.android.motion.helper

/**
 * Events handed to Apptentive by [ApptentiveManager.engage]; [tag] is the name Apptentive knows.
 */
enum class ApptentiveEvent(val tag: String) {
    APP_OPENED("app_opened"),
    HOME_SCREEN("home_screen"),
    TRIP_DETAIL_SCREEN("trip_detail_screen"),
    GAS_STATIONS_LIST_SCREEN("gas_stations_list_screen"),
    GAS_STATION_DIRECTION_TAPPED("gas_station_direction_tapped")
}
