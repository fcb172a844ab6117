package io.moj.mobile.android.motion.util

import android.content.Context
import io.moj.java.sdk.model.Trip
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.DecoratedVehicle
import io.moj.mobile.android.motion.data.model.Device
import io.moj.mobile.android.motion.data.model.vehicles.VehicleState

object AssetDeviceUtils {

    /** The asset's display name (see [VehicleUtils.normalizeVehicleName]); null without a vehicle. */
    fun normalizeAssetName(context: Context, asset: Asset?): String? =
        asset?.vehicle?.let { VehicleUtils.normalizeVehicleName(context, it.vehicle) }

    /** The names of all the assets, joined with ", ". */
    fun getFormattedAssetNameString(context: Context, assets: List<Asset>?): String =
        assets.orEmpty().mapNotNull { normalizeAssetName(context, it) }.joinToString(", ")

    /** The names of the assets whose ids are listed, in the assets' order, joined with ", ". */
    fun getFormattedAssetNameString(context: Context, assetIds: List<String>?, assets: List<Asset>?): String =
        getFormattedAssetNameString(context, assets.orEmpty().filter { assetIds?.contains(it.id) == true })

    /**
     * What the vehicle is doing, for the home screen: where its current trip started while
     * driving, where it is parked, its last known place while offline; null without a vehicle.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getSubtitleText(context: Context, asset: Asset?, device: Device?, currentTrip: Trip?): String? {
        val vehicle = asset?.vehicle ?: return null
        if (VehicleState.fromVehicle(context, vehicle.vehicle) == VehicleState.DRIVING) {
            val start = currentTrip?.startLocation?.address?.formattedAddress
            return if (start.isNullOrEmpty()) context.getString(R.string.vehicle_state_driving)
            else context.getString(R.string.vehicle_start_trip_location, start)
        }
        return getVehicleSubtitleText(context, vehicle)
    }

    /** The vehicle's state in a few words, with its address when it has one. */
    fun getVehicleSubtitleText(context: Context, vehicle: DecoratedVehicle): String {
        val address = vehicle.vehicle.location?.address?.formattedAddress?.takeIf { it.isNotEmpty() }
        return when (VehicleState.fromVehicle(context, vehicle.vehicle)) {
            VehicleState.DRIVING -> context.getString(R.string.vehicle_state_driving)
            VehicleState.PARKED -> address?.let { context.getString(R.string.vehicle_state_parked_at, it) }
                ?: context.getString(R.string.vehicle_state_parked)
            VehicleState.OFFLINE, VehicleState.DRIVING_BUT_OFFLINE ->
                context.getString(R.string.home_bottom_last_known_location, address ?: context.getString(R.string.unknown_location))
            VehicleState.OFFLINE_SEARCHING -> context.getString(R.string.vehicle_state_searching)
            VehicleState.UNPLUGGED -> context.getString(
                if (vehicle.vehicle.mojioId.isNullOrEmpty()) R.string.vehicle_state_no_device else R.string.vehicle_state_unplugged
            )
        }
    }
}
