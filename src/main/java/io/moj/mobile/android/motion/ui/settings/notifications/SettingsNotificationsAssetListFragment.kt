package io.moj.mobile.android.motion.ui.settings.notifications

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.Asset

/**
 * The first notifications screen: the user's vehicles, each opening the notifications of that
 * vehicle.
 */
class SettingsNotificationsAssetListFragment : SettingsAssetListFragment() {

    override val titleResId: Int
        get() = R.string.settings_notifications_title

    override fun onAssetClicked(asset: Asset) {
        // Only vehicles have notifications to set; the host opens the vehicle's list.
        if (asset.vehicle != null) {
            settingsActivity.onVehicleNotificationSelected(asset)
        }
    }
}
