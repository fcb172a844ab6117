/*
 * Takes the screen title, asset name and code from its arguments and shows them on the shared help
 * layout. It sets the activity title and fills in the coverage heading and text. It also makes the
 * detail line visible. newInstance is the only code shown that writes those arguments.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.overview.dtc

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.BaseFragment

/**
 * Whether the repair of one diagnostic trouble code of an asset may be covered, with the code to
 * quote to the service provider. Built through DtcCoverageFragmentNavigator.
 */
class DtcCoverageFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_car_status_help, container, false)
        // Throws when the fragment was created without arguments, which is why it has to be built
        // through newInstance.
        val args = requireArguments()
        activity?.title = args.getString(ARG_SCREEN_TITLE)
        view.findViewById<TextView>(R.id.txt_help_title).setText(R.string.vehicle_overview_dtc_coverage_title)
        view.findViewById<TextView>(R.id.txt_help_text).setText(R.string.vehicle_overview_dtc_coverage_text)
        view.findViewById<TextView>(R.id.txt_help_detail).apply {
            // For example, asset "Car" and code "P0420" give "Car: P0420". If either value is
            // missing, the other is shown alone, with no separator.
            text = listOfNotNull(args.getString(ARG_ASSET_NAME), args.getString(ARG_CODE)).joinToString(": ")
            visibility = View.VISIBLE
        }
        return view
    }

    companion object {
        private const val ARG_ASSET_ID = "ARG_ASSET_ID"
        private const val ARG_SCREEN_TITLE = "ARG_SCREEN_TITLE"
        private const val ARG_ASSET_NAME = "ARG_ASSET_NAME"
        private const val ARG_CODE = "ARG_CODE"

        /**
         * Every value is stored as a string under its own key for onCreateView to read back.
         */
        fun newInstance(assetId: String, screenTitle: String, assetName: String, code: String): DtcCoverageFragment =
            DtcCoverageFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_ASSET_ID, assetId)
                    putString(ARG_SCREEN_TITLE, screenTitle)
                    putString(ARG_ASSET_NAME, assetName)
                    putString(ARG_CODE, code)
                }
            }
    }
}
