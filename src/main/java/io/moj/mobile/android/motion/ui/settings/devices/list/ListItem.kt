package io.moj.mobile.android.motion.ui.settings.devices.list

/**
 * A row of the vehicles and devices list: a vehicle (with the device plugged into it, if any) or a
 * device that is in no vehicle.
 */
sealed class ListItem {

    class Asset(
        val asset: io.moj.mobile.android.motion.data.model.Asset,
        val device: io.moj.mobile.android.motion.data.model.Device?
    ) : ListItem()

    class Device(val device: io.moj.mobile.android.motion.data.model.Device) : ListItem()

    /** The row that starts adding a device. */
    object AddDevice : ListItem()
}
