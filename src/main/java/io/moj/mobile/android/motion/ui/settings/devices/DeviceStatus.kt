/*
 * Works out whether a drive device is offline, active or unplugged from the vehicle on its asset.
 * It also maps each status to a string resource for display. determineDriveDeviceStatus checks the
 * offline state first, then the connection, and falls back to unplugged.
 */
package io.moj.mobile.android.motion.ui.settings.devices

import android.content.Context
import androidx.annotation.StringRes
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.vehicles.VehicleState
import io.moj.mobile.android.motion.util.VehicleUtils

enum class DeviceStatus {
    ACTIVE,
    OFFLINE,
    UNPLUGGED,
}

fun determineDriveDeviceStatus(context: Context, asset: Asset?): DeviceStatus {
    val vehicle = asset?.vehicle?.vehicle
    return when {
        // Offline takes precedence, so a vehicle in an offline state reports OFFLINE even when
        // isConnected would also be true.
        VehicleUtils.isOfflineState(VehicleState.fromVehicle(context, vehicle)) -> DeviceStatus.OFFLINE
        VehicleUtils.isConnected(vehicle) -> DeviceStatus.ACTIVE
        else -> DeviceStatus.UNPLUGGED
    }
}

@StringRes
fun DeviceStatus.displayableName() =
    when (this) {
        DeviceStatus.ACTIVE -> R.string.device_status_active
        DeviceStatus.OFFLINE -> R.string.device_status_offline
        DeviceStatus.UNPLUGGED -> R.string.device_status_unplugged
    }
