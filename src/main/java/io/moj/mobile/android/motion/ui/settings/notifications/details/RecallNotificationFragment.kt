/*
 * Shows the detail screen for a vehicle recall notice and offers a button that opens a map search
 * for service dealers near the user. newInstance or newArguments packs the base asset values
 * together with an optional component id, summary and corrective action into the fragment
 * arguments. onCreateView reads them back, shows the relative date and a fixed title, and hides
 * each optional section whose value is null. The vehicle stored by onAssetLoaded is later read by
 * onRightButtonClicked to put the vehicle's make into the search query.
 */
package io.moj.mobile.android.motion.ui.settings.notifications.details

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.moj.java.sdk.model.Vehicle
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.Device
import io.moj.mobile.android.motion.helper.GoogleApiClientHelper
import io.moj.mobile.android.motion.ui.shared.BottomViewPresenter
import io.moj.mobile.android.motion.util.MapUtils
import io.moj.mobile.android.motion.util.extension.startIntentForMapActivity
import io.moj.mobile.module.utility.android.common.TimeUtils
import org.koin.android.ext.android.getKoin

/**
 * Acts as its own bottom-view button listener, so the right button in the bottom view calls back
 * into onRightButtonClicked.
 */
class RecallNotificationFragment : BaseAssetNotificationDetailFragment(),
        BottomViewPresenter.OnRightButtonClickListener {

    companion object {
        private val TAG = RecallNotificationFragment::class.java.simpleName

        /**
         * Keys for the three optional recall values, which are written by newArguments and read in
         * onCreateView.
         */
        private const val ARG_COMPONENT_ID = "ARG_COMPONENT_ID"
        private const val ARG_SUMMARY = "ARG_SUMMARY"
        private const val ARG_CORRECTIVE_ACTION = "ARG_CORRECTIVE_ACTION"

        /**
         * Attaches the bundle from newArguments to a fresh fragment, so the recall values travel
         * with the fragment's saved arguments.
         */
        fun newInstance(assetId: String, screenTitle: String, assetName: String, timestamp:Long,
                        componentId: String?, summary: String?, correctiveAction: String?): RecallNotificationFragment {
            val fragment = RecallNotificationFragment()
            fragment.arguments = newArguments(assetId, screenTitle, assetName, timestamp, componentId, summary, correctiveAction)

            return fragment
        }

        /**
         * Null values are stored as they are; onCreateView reads them back as null and hides the
         * matching view.
         */
        fun newArguments(assetId: String, screenTitle: String, assetName: String, timestamp: Long,
                         componentId: String?, summary: String?, correctiveAction: String?): Bundle {
            val arguments = BaseAssetNotificationDetailFragment.newArgument(assetId, screenTitle, assetName, timestamp)
            arguments.putString(ARG_COMPONENT_ID, componentId)
            arguments.putString(ARG_SUMMARY, summary)
            arguments.putString(ARG_CORRECTIVE_ACTION, correctiveAction)

            return arguments
        }
    }

    // region Member Variables

    private var vehicle: Vehicle? = null
    private var bottomViewPresenter: BottomViewPresenter? = null

    // endregion

    // region Lifecycle Methods

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_notification_detail_recall, container, false)

        // Copying the context and arguments properties into locals lets the null check below
        // smart-cast them for the whole block.
        val context: Context? = context
        val arguments: Bundle? = arguments

        if (context != null && arguments != null) {
            val titleContainer = rootView.findViewById<View>(R.id.container_title)

            val dateTextView: TextView = titleContainer.findViewById(R.id.txt_date)
            // Reads the timestamp under a literal key that must match the key used when it was
            // stored; getLong returns 0 for a missing key.
            dateTextView.text = TimeUtils.getRelativeTimeSpanString(context, arguments.getLong("ARG_ASSET_TIMESTAMP"))

            val titleTextView: TextView = titleContainer.findViewById(R.id.txt_title)
            titleTextView.text = context.getString(R.string.notification_details_recall_title)

            val componentContainer = rootView.findViewById<View>(R.id.container_component)
            val componentId = arguments.getString(ARG_COMPONENT_ID)
            // The component container is hidden as a whole, so its label disappears along with the
            // id when there is no component.
            if (componentId != null) {
                componentContainer.visibility = View.VISIBLE

                val componentIdTextView: TextView = componentContainer.findViewById(R.id.txt_component_id)
                componentIdTextView.text = componentId
            } else {
                componentContainer.visibility = View.GONE
            }

            // The summary and corrective action follow the same rule: text and visible when
            // present, GONE when null, so they take no space.
            val summaryTextView: TextView = rootView.findViewById(R.id.txt_defect_summary)
            val summary = arguments.getString(ARG_SUMMARY)
            if (summary != null) {
                summaryTextView.visibility = View.VISIBLE
                summaryTextView.text = summary
            } else {
                summaryTextView.visibility = View.GONE
            }

            val correctiveActionTextView: TextView = rootView.findViewById(R.id.txt_corrective_action)
            val correctiveAction = arguments.getString(ARG_CORRECTIVE_ACTION)
            if (correctiveAction != null) {
                correctiveActionTextView.visibility = View.VISIBLE
                correctiveActionTextView.text = correctiveAction
            } else {
                correctiveActionTextView.visibility = View.GONE
            }
        }

        // Built outside the context and arguments check, so the bottom button is present even when
        // the text fields were left unfilled.
        val bottomViewContainer: View = rootView.findViewById(R.id.container_bottom_view)

        bottomViewPresenter = BottomViewPresenter.Builder(bottomViewContainer)
                .withRightButton(R.string.notification_details_find_service, false, this)
                .build()

        return rootView
    }

    // endregion

    // region BottomViewPresenter.OnRightButtonClickListener Methods

    override fun onRightButtonClicked() { // Find Service Dealer
        val context: Context? = context
        if (context != null) {
            // Get the make of the vehicle
            val make = vehicle?.vinDetails?.make ?: ""
            val query = context.getString(R.string.detail_map_query_dealer_format, make)

            // Build the intent
            val googleApiClientHelper: GoogleApiClientHelper = getKoin().get()
            val userLocation = googleApiClientHelper.getLastUserLocation()
            // The search intent is built from the last known user location, the stored vehicle and
            // the formatted dealer query.
            val intent = MapUtils.newGoogleMapsSearchIntent(userLocation, vehicle, query)

            val context: Context? = this.context
            if (context != null) {
                context.startIntentForMapActivity(intent, TAG)
            }
        }
    }

    // endregion

    // region Callback Methods

    override fun onAssetLoaded(asset: Asset?, device: Device?) {
        // Only the inner vehicle is kept; a null asset resets it to null, which leaves the dealer
        // search without a make.
        vehicle = asset?.vehicle?.vehicle
    }

    // endregion

}
