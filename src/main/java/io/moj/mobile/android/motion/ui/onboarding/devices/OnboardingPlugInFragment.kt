/*
 * Shows the final plug-in step's status line, which switches from waiting to connected once the
 * base class holds a last updated time. The IMEI from newInstance's arguments is handed to the
 * base class in onCreate. The status is set when the view is built and again after every asset
 * device map load. The view reference is dropped in onDestroyView, so loads that arrive later skip
 * the update.
 */
package io.moj.mobile.android.motion.ui.onboarding.devices

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.ui.onboarding.shared.OnboardingBaseFragment

/**
 * The last step: plug the claimed device in. The status says when the device (the one with the
 * IMEI given, if any) has reported to the server.
 */
class OnboardingPlugInFragment : OnboardingBaseFragment() {

    private var statusTextView: TextView? = null

    override fun getFragmentLayout(): Int = R.layout.fragment_onboarding_plug_in

    override fun getFragmentTitle(): Int = R.string.onboarding_plug_in_header

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate runs, so the base class's onCreate already has it. It stays
        // null when newInstance was given no IMEI.
        imei = arguments?.getString(ARG_IMEI)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        statusTextView = root.findViewById(R.id.txt_status)
        showStatus()
        return root
    }

    override fun onDestroyView() {
        statusTextView = null
        super.onDestroyView()
    }

    override fun onAssetDeviceMapLoaded(assetDeviceMap: AssetDeviceMap?, isFirstLoad: Boolean) {
        super.onAssetDeviceMapLoaded(assetDeviceMap, isFirstLoad)
        showStatus()
    }

    private fun showStatus() {
        statusTextView?.setText(if (lastUpdatedTime != null) R.string.onboarding_plug_in_connected else R.string.onboarding_plug_in_waiting)
    }

    companion object {
        private const val ARG_IMEI = "ARG_IMEI"

        fun newInstance(imei: String?) = OnboardingPlugInFragment().apply {
            arguments = Bundle().apply { putString(ARG_IMEI, imei) }
        }
    }
}
