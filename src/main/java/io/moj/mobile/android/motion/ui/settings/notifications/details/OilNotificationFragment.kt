/*
 * Shows the detail screen for one oil alert, filling a fixed set of five text views from string
 * resources chosen by the alert title passed in the fragment arguments. A caller builds the
 * arguments with newArguments, which adds the title to the base asset bundle. onCreateView then
 * matches that title against four known alert titles and writes the matching title, subtitles and
 * messages. When the asset loads, onAssetLoaded separately stores the asset's vehicle objects and
 * the device's mojio.
 */
package io.moj.mobile.android.motion.ui.settings.notifications.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.moj.java.sdk.model.Mojio
import io.moj.java.sdk.model.Vehicle
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.DecoratedVehicle
import io.moj.mobile.android.motion.data.model.Device

/**
 * Relies on the base fragment for the asset id, screen title, asset name and timestamp arguments,
 * and for calling onAssetLoaded.
 */
class OilNotificationFragment : BaseAssetNotificationDetailFragment() {

    companion object {
        private val TAG = OilNotificationFragment::class.java.simpleName

        /**
         * These strings are compared for an exact, case-sensitive match with the notification
         * title argument, so a title sent in any other form matches no branch.
         */
        private const val TITLE_LOW_OIL_LEVEL = "Oil Level Low Alert"
        private const val TITLE_VERY_LOW_OIL_LEVEL = "Oil Level Very Low Alert"
        private const val TITLE_HIGH_OIL_LEVEL = "Oil Level High Alert"
        private const val TITLE_LOW_OIL_PRESSURE = "Oil Pressure Low Alert"

        private const val ARG_NOTIFICATION_TITLE = "ARG_NOTIFICATION_TITLE"

        /**
         * Builds the base asset bundle first and then adds the notification title under its own
         * key, which onCreateView reads back.
         */
        fun newArguments(assetId: String, screenTitle: String, assetName: String?, timestamp: Long,
                         notificationTitle: String): Bundle {
            val arguments = BaseAssetNotificationDetailFragment.newArgument(assetId, screenTitle, assetName, timestamp)
            arguments.putString(ARG_NOTIFICATION_TITLE, notificationTitle)

            return arguments
        }
    }

    // region Member Variables

    private var decoratedVehicle: DecoratedVehicle? = null
    private var vehicle: Vehicle? = null
    private var mojio: Mojio? = null

    // endregion

    // region Lifecycle Methods

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_notification_detail_oil, container, false)

        // If the fragment has no context or no arguments, the inflated layout is returned with
        // whatever text the layout itself defines.
        if (context != null && arguments != null) {
            val notificationTitle = arguments?.getString(ARG_NOTIFICATION_TITLE)

            val titleTextView: TextView = rootView.findViewById(R.id.txt_oil_notification_title)
            val subtitleOneTextView: TextView = rootView.findViewById(R.id.txt_oil_notification_subtitle_one)
            val messageOneTextView: TextView = rootView.findViewById(R.id.txt_oil_notification_message_one)
            val subtitleTwoTextView: TextView = rootView.findViewById(R.id.txt_oil_notification_subtitle_two)
            val messageTwoTextView: TextView = rootView.findViewById(R.id.txt_oil_notification_message_two)

            // The when has no else branch, so a missing or unknown title leaves all five views
            // with their layout defaults and raises no error.
            if (notificationTitle != null) {
                when(notificationTitle) {
                    TITLE_LOW_OIL_LEVEL -> {
                        titleTextView.setText(R.string.notifications_details_low_oil_level_title)
                        // Both subtitles are the same two shared resources in every branch; only
                        // the title and the two messages vary with the alert.
                        subtitleOneTextView.setText(R.string.notifications_details_oil_warning_subtitle_one)
                        messageOneTextView.setText(R.string.notifications_details_low_oil_level_message_one)
                        subtitleTwoTextView.setText(R.string.notifications_details_oil_warning_subtitle_two)
                        messageTwoTextView.setText(R.string.notifications_details_low_oil_level_message_two)
                    }
                    // The very-low alert reuses the low-level messages, so it differs from the
                    // low-level alert only in its title text.
                    TITLE_VERY_LOW_OIL_LEVEL -> {
                        titleTextView.setText(R.string.notifications_details_very_low_oil_level_title)
                        subtitleOneTextView.setText(R.string.notifications_details_oil_warning_subtitle_one)
                        messageOneTextView.setText(R.string.notifications_details_low_oil_level_message_one)
                        subtitleTwoTextView.setText(R.string.notifications_details_oil_warning_subtitle_two)
                        messageTwoTextView.setText(R.string.notifications_details_low_oil_level_message_two)
                    }
                    TITLE_HIGH_OIL_LEVEL -> {
                        titleTextView.setText(R.string.notifications_details_high_oil_level_title)
                        subtitleOneTextView.setText(R.string.notifications_details_oil_warning_subtitle_one)
                        messageOneTextView.setText(R.string.notifications_details_high_oil_level_message_one)
                        subtitleTwoTextView.setText(R.string.notifications_details_oil_warning_subtitle_two)
                        messageTwoTextView.setText(R.string.notifications_details_high_oil_level_message_two)
                    }
                    TITLE_LOW_OIL_PRESSURE -> {
                        titleTextView.setText(R.string.notifications_details_oil_pressure_title)
                        subtitleOneTextView.setText(R.string.notifications_details_oil_warning_subtitle_one)
                        messageOneTextView.setText(R.string.notifications_details_oil_pressure_message_one)
                        subtitleTwoTextView.setText(R.string.notifications_details_oil_warning_subtitle_two)
                        messageTwoTextView.setText(R.string.notifications_details_oil_pressure_message_two)
                    }
                }
            }
        }

        return rootView
    }

    // endregion

    // region Callback Methods

    override fun onAssetLoaded(asset: Asset?, device: Device?) {
        // A null asset or device clears the matching fields instead of keeping earlier values,
        // because each safe call yields null.
        decoratedVehicle = asset?.vehicle
        vehicle = asset?.vehicle?.vehicle
        mojio = device?.mojio
    }

    // endregion

}
