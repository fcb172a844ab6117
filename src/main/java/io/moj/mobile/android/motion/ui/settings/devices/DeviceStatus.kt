package io.moj.mobile.android.motion.ui.settings.devices

/**
 * Connection state of a drive device; each value maps to one label in displayableName.
 */
enum class DeviceStatus {
    ACTIVE,
    OFFLINE,
    UNPLUGGED,
}
