package io.moj.mobile.android.motion.util

import android.content.Context
import com.google.gson.Gson
import io.moj.java.sdk.model.Vehicle
import io.moj.java.sdk.model.enums.DistanceUnit
import io.moj.java.sdk.model.values.Distance
import io.moj.java.sdk.model.values.Measurement
import io.moj.java.sdk.model.values.VinDetails
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.AssetColor
import io.moj.mobile.android.motion.data.model.DecoratedVehicle
import io.moj.mobile.android.motion.data.model.ServiceSchedule
import io.moj.mobile.android.motion.data.model.Storage
import io.moj.mobile.android.motion.data.model.vehicles.VehicleState
import io.moj.mobile.android.motion.data.model.vehicles.VehiclesStorage
import io.moj.mobile.android.motion.data.util.VehiclesStorageUtils

object VehicleUtils {

    /**
     * The vehicle's name; without one, "year make model" from its VIN details; then its licence
     * plate; then the default name.
     */
    fun normalizeVehicleName(context: Context, vehicle: Vehicle?): String {
        vehicle?.name?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        getMakeModelYear(vehicle?.vinDetails).takeIf { it.isNotEmpty() }?.let { return it }
        vehicle?.licensePlate?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        return getDefaultVehicleName(context)
    }

    fun getDefaultVehicleName(context: Context): String = context.getString(R.string.vehicle_default_name)

    /** "2018 Toyota Corolla", skipping missing parts; empty when none is known. */
    fun getMakeModelYear(vinDetails: VinDetails?): String =
        listOfNotNull(vinDetails?.year?.toString(), vinDetails?.make, vinDetails?.model)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString(" ")

    fun isOfflineState(state: VehicleState?): Boolean =
        state == VehicleState.OFFLINE || state == VehicleState.DRIVING_BUT_OFFLINE

    fun isUnpluggedState(state: VehicleState?): Boolean = state == VehicleState.UNPLUGGED

    /** No vehicle, or one that has not reported for [VehicleState.OFFLINE_AFTER_MILLIS]. */
    fun isStaleOffline(context: Context, vehicle: Vehicle?): Boolean =
        vehicle == null || VehicleState.isStale(context, vehicle)

    /** A device is in the vehicle and does not report the vehicle battery disconnected. */
    fun isConnected(vehicle: Vehicle?): Boolean =
        vehicle != null && !vehicle.mojioId.isNullOrEmpty() && vehicle.battery?.connected != false

    fun isAssetVehicleUnplugged(context: Context, asset: Asset?): Boolean =
        isUnpluggedState(VehicleState.fromVehicle(context, asset?.vehicle?.vehicle))

    /**
     * The user entered the odometer: the server keeps the user's reading as the virtual odometer
     * and moves it on with each trip.
     */
    fun hasOdometerBeenSetByUser(vehicle: Vehicle): Boolean = hasValue(vehicle.virtualOdometer)

    /** The vehicle itself reports its odometer (and the user has not set one). */
    fun hasRealOdometerValue(vehicle: Vehicle): Boolean =
        hasValue(vehicle.odometer) && !hasOdometerBeenSetByUser(vehicle)

    /**
     * A service of the schedule is due: an interval not marked done whose distance (in miles) the
     * odometer has reached.
     */
    @Suppress("UNUSED_PARAMETER")
    fun isAnyServiceIntervalShouldBeDone(odometer: Distance?, schedule: ServiceSchedule?, context: Context): Boolean {
        val miles = odometerMiles(odometer) ?: return false
        return schedule?.serviceIntervals.orEmpty().any { !it.completed && it.distanceKey <= miles }
    }

    /** The odometer in miles, from its own unit or its base value (km); null without a reading. */
    private fun odometerMiles(odometer: Distance?): Float? {
        odometer ?: return null
        odometer.value?.let { value -> odometer.distanceUnit?.let { return it.convertTo(DistanceUnit.MILES).convert(value) } }
        val base = odometer.baseValue ?: return null
        return (odometer.baseDistanceUnit ?: DistanceUnit.KILOMETERS).convertTo(DistanceUnit.MILES).convert(base)
    }

    private fun hasValue(measurement: Measurement?): Boolean =
        measurement != null && (measurement.value != null || measurement.baseValue != null)

    /** The vehicles, in the given order, dressed up as the "Motion.Vehicles" storage entry says. */
    fun getDecoratedVehicles(gson: Gson, vehicles: List<Vehicle>?, storage: Storage?): List<DecoratedVehicle> =
        getDecoratedVehicles(gson, vehicles, VehiclesStorageUtils.fromStorage(storage, gson))

    /**
     * A vehicle without a stored entry gets the default colour and icon and is shown on the map.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getDecoratedVehicles(gson: Gson, vehicles: List<Vehicle>?, storage: VehiclesStorage?): List<DecoratedVehicle> =
        vehicles.orEmpty().map { vehicle ->
            val stored = storage?.getVehicle(vehicle.id)
            DecoratedVehicle(
                vehicle,
                DecoratedVehicle.Decoration(AssetColor.fromString(stored?.color), DecoratedVehicle.Model.fromString(stored?.icon)),
                stored?.showOnMap ?: true
            )
        }
}
