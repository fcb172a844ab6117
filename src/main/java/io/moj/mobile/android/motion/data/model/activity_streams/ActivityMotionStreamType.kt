/*
 * Maps the Type string of a pushed vehicle activity to one of these constants. Keys are compared
 * ignoring case, so "tripcompleted" and "TripCompleted" both give TRIP_ENDED. fromActivityObject
 * tries the activity's own Type before its object's Type, and returns null when neither matches.
 */
package io.moj.mobile.android.motion.data.model.activity_streams

import android.content.Context
import io.moj.java.sdk.model.stream.ActivityObject

/**
 * The kinds of vehicle activity the server pushes; [key] is the activity's Type.
 */
enum class ActivityMotionStreamType(val key: String) {
    TRIP_STARTED("TripStarted"),
    /**
     * The constant's name and its key differ here, so lookups must use "TripCompleted", not
     * "TripEnded".
     */
    TRIP_ENDED("TripCompleted"),
    ENTER_GEOFENCE("EnteredGeofence"),
    EXIT_GEOFENCE("ExitedGeofence"),
    SEATBELT("Seatbelt"),
    OIL_LEVEL("OilLevelWarning"),
    OIL_PRESSURE("OilPressureWarning"),
    OIL_TEMPERATURE("OilTemperatureWarning"),
    TIRE_PRESSURE("TirePressure"),
    DEVICE_UNPLUGGED("DeviceUnplugged"),
    CAR_ADDED("NewAssetConnected"),
    RECALL("Recall"),
    LOW_FUEL("LowFuel"),
    DTC("DiagnosticTroubleCode"),
    LOW_BATTERY("LowBattery"),
    HIGH_SPEED("ExceededSpeedLimit"),
    DISTURBANCE_ALERT("Disturbance"),
    TOW_ALERT("Tow"),
    CHECK_ENGINE("MilStatus"),
    SERVICE_MESSAGE("ServiceMessage"),
    AIR_FILTER_PREDICTION("AirFilterPredictiveMaintenance"),
    BATTERY_PREDICTION("BatteryPredictiveMaintenance"),
    PARKING("Parking"),
    ROADSIDE_SERVICE("RoadsideService"),
    VIN_VERIFICATION("VinVerification");

    companion object {
        /**
         * A null or unmatched key gives null, because equals with a null argument is false. No two
         * keys are the same even ignoring case, so firstOrNull never has to choose.
         */
        @JvmStatic
        fun fromKey(key: String?): ActivityMotionStreamType? = values().firstOrNull { it.key.equals(key, true) }

        /** The activity's kind from its Type (or its object's Type); null when unknown. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun fromActivityObject(context: Context, activityObject: ActivityObject?): ActivityMotionStreamType? =
            fromKey(activityObject?.type) ?: fromKey(activityObject?.`object`?.type)
    }
}
