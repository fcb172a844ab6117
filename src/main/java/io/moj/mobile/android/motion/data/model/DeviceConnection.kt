package io.moj.mobile.android.motion.data.model

/**
 * How far a device is on its way to reporting its vehicle.
 */
class DeviceConnection(val device: Device, val connectionState: ConnectionState) {

    enum class ConnectionState {
        /** Claimed, but not seen by the server yet, or not tied to a vehicle. */
        CONNECTING,
        /** Reporting, but the vehicle has no position yet. */
        ACQUIRING_LOCATION,
        /** Was reporting, then taken out of the vehicle. */
        UNPLUGGED,
        /** Reporting the vehicle and its position. */
        CONNECTED
    }
}
