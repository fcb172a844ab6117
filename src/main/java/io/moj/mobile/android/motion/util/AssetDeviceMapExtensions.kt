package io.moj.mobile.android.motion.util

import android.content.Context
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.data.model.DeviceConnection
import io.moj.mobile.android.motion.data.model.DeviceConnection.ConnectionState
import io.moj.mobile.android.motion.data.model.vehicles.VehicleState

/**
 * Each device with how far it got: not in a vehicle or never heard from is CONNECTING, in an
 * unplugged vehicle UNPLUGGED, in a vehicle without a position yet ACQUIRING_LOCATION, otherwise
 * CONNECTED.
 */
fun AssetDeviceMap.getDeviceConnectionList(context: Context): List<DeviceConnection> =
    devices.map { device ->
        val vehicle = device.vehicle
        val state = when {
            vehicle == null || device.lastContactTimeAsLong == null -> ConnectionState.CONNECTING
            VehicleState.fromVehicle(context, vehicle) == VehicleState.UNPLUGGED -> ConnectionState.UNPLUGGED
            device.location == null -> ConnectionState.ACQUIRING_LOCATION
            else -> ConnectionState.CONNECTED
        }
        DeviceConnection(device, state)
    }
