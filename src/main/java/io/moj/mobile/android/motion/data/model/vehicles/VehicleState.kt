package io.moj.mobile.android.motion.data.model.vehicles

import android.content.Context
import io.moj.java.sdk.model.Vehicle
import io.moj.mobile.android.motion.util.LocalTimeUtils

/**
 * What a vehicle is doing now, from its last report:
 * - UNPLUGGED: no device in it, or its device reports the vehicle battery disconnected;
 * - DRIVING: ignition on or a trip in progress; DRIVING_BUT_OFFLINE when that report is stale;
 * - OFFLINE: not driving and not heard from for [OFFLINE_AFTER_MILLIS] (or never);
 * - OFFLINE_SEARCHING: heard from lately but without a position yet;
 * - PARKED: heard from lately, with a position.
 */
enum class VehicleState {
    DRIVING,
    DRIVING_BUT_OFFLINE,
    PARKED,
    OFFLINE,
    OFFLINE_SEARCHING,
    UNPLUGGED;

    companion object {
        /** A device that has not reported for this long is offline. */
        const val OFFLINE_AFTER_MILLIS = 24L * 60 * 60 * 1000

        @JvmStatic
        fun fromVehicle(context: Context, vehicle: Vehicle?): VehicleState {
            if (vehicle == null) return OFFLINE
            if (vehicle.mojioId.isNullOrEmpty() || vehicle.battery?.connected == false) return UNPLUGGED
            val stale = isStale(context, vehicle)
            val driving = vehicle.ignitionState?.value == true || !vehicle.currentTrip.isNullOrEmpty()
            return when {
                driving -> if (stale) DRIVING_BUT_OFFLINE else DRIVING
                stale -> OFFLINE
                vehicle.location?.lat == null || vehicle.location?.lng == null -> OFFLINE_SEARCHING
                else -> PARKED
            }
        }

        /** True when the vehicle never reported, or not for [OFFLINE_AFTER_MILLIS]. */
        @JvmStatic
        fun isStale(context: Context, vehicle: Vehicle): Boolean {
            val lastContact = vehicle.lastContactTime ?: return true
            return LocalTimeUtils.getCurrentLocalTime(context) - lastContact > OFFLINE_AFTER_MILLIS
        }
    }
}
