@file:JvmName("DevicesDisplay")

package io.moj.mobile.android.motion.ui.settings.devices

import android.view.View
import androidx.annotation.StringRes
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.Asset

/** The hint of a device detail that the device has not reported. */
fun View.getPlaceholderNoData(): String = context.getString(R.string.devices_no_data)

/**
 * The hint of the "registered to" row: the vehicle's name shows there, or, for a device in no
 * vehicle, that it is not registered to one.
 */
@StringRes
fun Asset?.getDevicesDisplayNameHint(): Int =
    if (this == null) R.string.devices_settings_not_registered else R.string.devices_settings_vehicle_name
