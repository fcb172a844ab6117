/*
 * Shows the air filter alert detail by inflating its own layout and filling only the date field,
 * as a relative time span from the timestamp that the base class reads from the arguments. The
 * asset load result is ignored, so the screen depends on nothing but its arguments.
 */
package io.moj.mobile.android.motion.ui.settings.notifications.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.Device
import io.moj.mobile.module.utility.android.common.TimeUtils

/**
 * Detail screen for an air filter alert of asset notifications
 */
class AirFilterPredictionFragment : BaseAssetNotificationDetailFragment() {

    /**
     * Runs after the base onCreate, so timestamp already holds the argument value, or 0 when the
     * bundle has none.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_notification_detail_air_filter_alert, container, false)
        (root.findViewById(R.id.txt_date) as TextView).text =
            TimeUtils.getRelativeTimeSpanString(context, timestamp)
        return root
    }

    override fun onAssetLoaded(asset: Asset?, device: Device?) {
        // NO-OP
    }

    companion object {
        fun newArguments(assetId: String, screenTitle: String, assetName: String?, timestamp: Long) =
            BaseAssetNotificationDetailFragment.newArgument(assetId, screenTitle, assetName, timestamp)
    }
}
