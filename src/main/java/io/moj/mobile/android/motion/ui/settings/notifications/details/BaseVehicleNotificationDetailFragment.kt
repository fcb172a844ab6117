/*
 * Fills a shared text-and-button layout from arguments: the date from the timestamp, an optional
 * notification title, HTML body content, and a bottom right button whose label comes from the
 * subclass. Clicks on that button reach this fragment as its OnRightButtonClickListener, which
 * subtypes implement. Loaded asset data is kept in decoratedVehicle and vehicle for subtypes to
 * use once the loader reports.
 */
package io.moj.mobile.android.motion.ui.settings.notifications.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.StringRes

import io.moj.java.sdk.model.Vehicle
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.DecoratedVehicle
import io.moj.mobile.android.motion.data.model.Device
import io.moj.mobile.android.motion.ui.shared.BottomViewPresenter
import io.moj.mobile.module.utility.android.common.TimeUtils
import io.moj.mobile.module.utility.android.extension.string
import io.moj.mobile.module.utility.android.os.HtmlUtils

/**
 * Base view/tap for asset notification screen. Main difference here is the presence of the bottom
 * button - which will depend on the subtype class.
 */
abstract class BaseVehicleNotificationDetailFragment : BaseAssetNotificationDetailFragment(),
    BottomViewPresenter.OnRightButtonClickListener {
    /**
     * Assigned in onCreateView; subtypes must not touch root or containerBottomView before then.
     */
    protected lateinit var root: View
    protected lateinit var containerBottomView: ViewGroup
    /**
     * Both stay null until the loader reports, and remain null if the asset or its vehicle is
     * missing.
     */
    protected var decoratedVehicle: DecoratedVehicle? = null
    protected var vehicle: Vehicle? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.fragment_notification_detail_text_button, container, false)
        containerBottomView = root.findViewById(R.id.container_bottom_view)
        // Text fields are filled only when a context and arguments exist, but the bottom button is
        // built in either case.
        context?.let { context ->
            arguments?.run {
                (root.findViewById(R.id.txt_date) as TextView).text =
                    TimeUtils.getRelativeTimeSpanString(context, getLong(ARG_ASSET_TIMESTAMP))

                // The title view is shown only for a non-empty title; otherwise it keeps the
                // layout's own visibility.
                if (string(ARG_NOTIFICATION_TITLE).isNotEmpty()) {
                    (root.findViewById(R.id.txt_title) as TextView).visibility = View.VISIBLE
                    (root.findViewById(R.id.txt_title) as TextView).text =
                        string(ARG_NOTIFICATION_TITLE)
                }

                getString(ARG_CONTENT)?.let {
                    (root.findViewById(R.id.txt_body) as TextView).apply {
                        // The mask is set before the text so that it applies when the HTML content
                        // is assigned.
                        setAutoLinkMask(15)
                        text = HtmlUtils.fromHtml(it)
                    }
                }
            }
        }
        // getButtonText is called during view creation, so subtypes must return it without waiting
        // for any asset to load.
        BottomViewPresenter.Builder(containerBottomView)
            .withRightButton(getButtonText(), false, this)
            .build()
        return root
    }

    @StringRes
    abstract fun getButtonText(): Int

    override fun onAssetLoaded(asset: Asset?, device: Device?) {
        decoratedVehicle = asset?.vehicle
        vehicle = asset?.vehicle?.vehicle
    }

    companion object {
        private const val ARG_NOTIFICATION_TITLE = "ARG_NOTIFICATION_TITLE"
        private const val ARG_CONTENT = "ARG_CONTENT"
        private const val ARG_TIMESTAMP = "ARG_TIMESTAMP"

        fun newArguments(
            assetId: String,
            screenTitle: String,
            assetName: String,
            timestamp: Long,
            notificationTitle: String,
            content: String
        ): Bundle {
            // Adds the title and content on top of the base bundle, so the base keys that onCreate
            // needs are still present.
            return newArgument(assetId, screenTitle, assetName, timestamp).apply {
                putString(ARG_NOTIFICATION_TITLE, notificationTitle)
                putString(ARG_CONTENT, content)
            }
        }
    }
}
