/*
 * Maps each timeline event name sent by the server to the resources used to show that event. Gson
 * matches the exact SerializedName string on each constant, with no alternate casing, and an
 * unknown name leaves TimelineItem.type null. Each constant carries a label string, a primary and
 * a secondary icon, a theme colour attribute and a visibility flag, so adding a kind means
 * supplying all five.
 */
package io.moj.mobile.android.motion.data.model.timeline

import com.google.gson.annotations.SerializedName

import io.moj.mobile.android.motion.R

/**
 * defaultColorAttrId is a theme attribute id rather than a colour, so it must be resolved against
 * a theme before use. shouldShowOnTimeline is true for all twenty-two constants below.
 */
enum class TimelineType(
    val stringResId: Int,
    val drawableResId: Int,
    val secondaryDrawableResId: Int,
    val defaultColorAttrId: Int,
    val shouldShowOnTimeline: Boolean
) {

    /**
     * Trip start and trip completion use one pin icon for both slots and differ only by label.
     */
    @SerializedName("TripStarted")
    TRIP_STARTED(
        R.string.vehicle_timeline_type_trip_started,
        R.drawable.ic_place_black_24dp,
        R.drawable.ic_place_black_24dp,
        R.attr.iconTimelineTint,
        true
    ),

    @SerializedName("TripCompleted")
    TRIP_COMPLETED(
        R.string.vehicle_timeline_type_trip_completed,
        R.drawable.ic_place_black_24dp,
        R.drawable.ic_place_black_24dp,
        R.attr.iconTimelineTint,
        true
    ),

    /**
     * Geofence entry and exit likewise reuse the geofence icon in both slots.
     */
    @SerializedName("EnteredGeofence")
    ENTERED_GEOFENCE(
        R.string.vehicle_timeline_type_entered_geofence,
        R.drawable.ic_geofence_24dp,
        R.drawable.ic_geofence_24dp,
        R.attr.iconTimelineTint,
        true
    ),

    @SerializedName("ExitedGeofence")
    EXITED_GEOFENCE(
        R.string.vehicle_timeline_type_exited_geofence,
        R.drawable.ic_geofence_24dp,
        R.drawable.ic_geofence_24dp,
        R.attr.iconTimelineTint,
        true
    ),

    /**
     * Uses the lastTripCardPinTint attribute, as do DTC and SERVICE_MESSAGE, instead of the
     * general timeline tint.
     */
    @SerializedName("Seatbelt")
    SEATBELT(
        R.string.vehicle_timeline_type_seatbelt_not_engaged,
        R.drawable.ic_seatbelt,
        R.drawable.ic_seatbelt,
        R.attr.lastTripCardPinTint,
        true
    ),

    /**
     * Oil level, oil pressure and tire pressure share the error icon and statusThreeColor; only
     * the label tells them apart.
     */
    @SerializedName("OilLevelWarning")
    OIL_LEVEL(
        R.string.vehicle_timeline_type_oil_level,
        R.drawable.ic_error_black_24dp,
        R.drawable.ic_error_black_24dp,
        R.attr.statusThreeColor,
        true
    ),

    @SerializedName("OilPressureWarning")
    OIL_PRESSURE(
        R.string.vehicle_timeline_type_oil_pressure,
        R.drawable.ic_error_black_24dp,
        R.drawable.ic_error_black_24dp,
        R.attr.statusThreeColor,
        true
    ),

    @SerializedName("TirePressure")
    TIRE_PRESSURE(
        R.string.vehicle_timeline_type_tire_pressure,
        R.drawable.ic_error_black_24dp,
        R.drawable.ic_error_black_24dp,
        R.attr.statusThreeColor,
        true
    ),

    /**
     * From here several kinds pair an info icon as primary with the error icon as secondary, so
     * the slot a screen reads changes the picture it shows.
     */
    @SerializedName("DeviceUnplugged")
    DEVICE_UNPLUGGED(
        R.string.vehicle_timeline_type_device_unplugged,
        R.drawable.ic_info_no_outline_black,
        R.drawable.ic_error_black_24dp,
        R.attr.iconTimelineTint,
        true
    ),

    /**
     * The constant name differs from the wire value NewAssetConnected. Renaming the constant does
     * not affect parsing, but changing the annotation string stops it matching server data.
     */
    @SerializedName("NewAssetConnected")
    CAR_ADDED(
        R.string.vehicle_timeline_type_car_added,
        R.drawable.ic_info_no_outline_black,
        R.drawable.ic_error_black_24dp,
        R.attr.iconTimelineTint,
        true
    ),

    @SerializedName("Recall")
    RECALL(
        R.string.vehicle_timeline_type_recall,
        R.drawable.ic_info_no_outline_black,
        R.drawable.ic_error_black_24dp,
        R.attr.statusTwoColor,
        true
    ),

    /**
     * Low fuel and low battery use statusTwoColor with their own icon in both slots.
     */
    @SerializedName("LowFuel")
    LOW_FUEL(
        R.string.vehicle_timeline_type_low_fuel,
        R.drawable.ic_local_gas_station_black_24dp,
        R.drawable.ic_local_gas_station_black_24dp,
        R.attr.statusTwoColor,
        true
    ),

    @SerializedName("DiagnosticTroubleCode")
    DTC(
        R.string.vehicle_timeline_type_dtc,
        R.drawable.ic_overview_dtc,
        R.drawable.ic_overview_dtc,
        R.attr.lastTripCardPinTint,
        true
    ),

    @SerializedName("LowBattery")
    LOW_BATTERY(
        R.string.vehicle_timeline_type_low_battery,
        R.drawable.ic_overview_battery,
        R.drawable.ic_overview_battery,
        R.attr.statusTwoColor,
        true
    ),

    @SerializedName("ExceededSpeedLimit")
    SPEED_LIMIT(
        R.string.vehicle_timeline_type_speed_limit_exceeded,
        R.drawable.ic_info_no_outline_black,
        R.drawable.ic_error_black_24dp,
        R.attr.iconTimelineTint,
        true
    ),

    @SerializedName("Disturbance")
    DISTURBANCE(
        R.string.vehicle_timeline_type_disturbance,
        R.drawable.ic_info_no_outline_black,
        R.drawable.ic_error_black_24dp,
        R.attr.statusThreeColor,
        true
    ),

    @SerializedName("Tow")
    TOW(
        R.string.vehicle_timeline_type_tow,
        R.drawable.ic_info_no_outline_black,
        R.drawable.ic_error_black_24dp,
        R.attr.statusThreeColor,
        true
    ),

    /**
     * Bound to the wire value MilStatus, which does not resemble the constant name.
     */
    @SerializedName("MilStatus")
    ENGINE_LIGHT(
        R.string.vehicle_timeline_type_engine_light,
        R.drawable.ic_info_no_outline_black,
        R.drawable.ic_error_black_24dp,
        R.attr.statusTwoColor,
        true
    ),

    @SerializedName("Accident")
    ACCIDENT(
        R.string.vehicle_timeline_type_accident,
        R.drawable.ic_info_no_outline_black,
        R.drawable.ic_error_black_24dp,
        R.attr.statusThreeColor,
        true
    ),

    @SerializedName("ServiceMessage")
    SERVICE_MESSAGE(
        R.string.vehicle_timeline_type_service_message,
        R.drawable.ic_info_no_outline_black,
        R.drawable.ic_error_black_24dp,
        R.attr.lastTripCardPinTint,
        true
    ),

    /**
     * The two predictive maintenance kinds both use the error icon and statusThreeColor.
     */
    @SerializedName("AirFilterPredictiveMaintenance")
    AIR_FILTER_PREDICTION(
        R.string.vehicle_timeline_type_air_filter_message,
        R.drawable.ic_error_black_24dp,
        R.drawable.ic_error_black_24dp,
        R.attr.statusThreeColor,
        true
    ),

    @SerializedName("BatteryPredictiveMaintenance")
    BATTERY_PREDICTION(
        R.string.vehicle_timeline_type_battery_message,
        R.drawable.ic_error_black_24dp,
        R.drawable.ic_error_black_24dp,
        R.attr.statusThreeColor,
        true
    )
}
