/*
 * Builds the whole view from the arguments written by newArguments and the base class's
 * newArgument. The bottom container starts hidden and opens only for a trouble code for which
 * DtcCoverageFragmentNavigator returns a fragment, which is then shown there as a child.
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
import io.moj.mobile.android.motion.ui.featureNavigation.DtcCoverageFragmentNavigator
import io.moj.mobile.module.utility.android.common.TimeUtils

/**
 * A notification that needs no action of its own (a trouble code, a tire pressure alert, a battery
 * prediction, a message of the service): when it came, its title, an optional subtitle and its
 * text.
 */
class BasicNotificationDetailFragment : BaseAssetNotificationDetailFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_notification_detail_text_button, container, false)
        // Hidden first, so notifications without coverage show no empty space.
        root.findViewById<View>(R.id.container_bottom_view).visibility = View.GONE
        val args = requireArguments()
        root.findViewById<TextView>(R.id.txt_date).text =
            TimeUtils.getRelativeTimeSpanString(requireContext(), args.getLong(ARG_ASSET_TIMESTAMP))
        // Drops null or empty parts: title "Low battery" with subtitle "" gives "Low battery";
        // both present gives two lines.
        val title = listOfNotNull(args.getString(ARG_NOTIFICATION_TITLE), args.getString(ARG_SUBTITLE))
            .filter { it.isNotEmpty() }
            .joinToString("\n")
        // With no title and no subtitle, the title view is hidden.
        root.findViewById<TextView>(R.id.txt_title).apply {
            text = title
            visibility = if (title.isEmpty()) View.GONE else View.VISIBLE
        }
        // A null content leaves the body empty.
        root.findViewById<TextView>(R.id.txt_body).text = args.getString(ARG_CONTENT)
        // A trouble code also shows its coverage, where the flavour's navigator gives a screen for it.
        args.getString(ARG_DTC_CODE)?.let { code ->
            DtcCoverageFragmentNavigator(requireContext(), assetId, args.getString(ARG_SCREEN_TITLE) ?: "",
                args.getString(ARG_ASSET_TITLE) ?: "", code).fragment()?.let {
                root.findViewById<View>(R.id.container_bottom_view).visibility = View.VISIBLE
                // Replace, not add, so a new view doesn't stack a second coverage fragment; the
                // child manager ties it to this fragment.
                childFragmentManager.beginTransaction().replace(R.id.container_bottom_view, it).commit()
            }
        }
        return root
    }

    /** Everything shown comes with the notification. */
    override fun onAssetLoaded(asset: Asset?, device: Device?) {}

    companion object {
        private const val ARG_NOTIFICATION_TITLE = "ARG_NOTIFICATION_TITLE"
        private const val ARG_SUBTITLE = "ARG_SUBTITLE"
        private const val ARG_CONTENT = "ARG_CONTENT"
        private const val ARG_DTC_CODE = "ARG_DTC_CODE"

        fun newArguments(
            assetId: String,
            screenTitle: String,
            assetName: String?,
            timestamp: Long,
            notificationTitle: String?,
            subtitle: String?,
            content: String?,
            dtcCode: String? = null
        ): Bundle = newArgument(assetId, screenTitle, assetName, timestamp).apply {
            putString(ARG_NOTIFICATION_TITLE, notificationTitle)
            putString(ARG_SUBTITLE, subtitle)
            putString(ARG_CONTENT, content)
            // A missing dtcCode is stored as null, so getString returns null and no coverage is
            // shown.
            putString(ARG_DTC_CODE, dtcCode)
        }
    }
}
