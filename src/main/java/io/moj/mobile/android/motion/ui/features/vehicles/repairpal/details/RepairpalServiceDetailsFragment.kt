/*
 * Shows the details of one repair service, optionally alongside a trouble-code description, and
 * lets the user call that service for a quote. onCreateView reads everything from the fragment
 * arguments built by newArguments and hands it to RepairpalServiceDetailsPresenter, which fills
 * the inflated layout. The call button runs through a permission flow: place the call if
 * CALL_PHONE is usable, otherwise request it or show an explanation dialog. The dialog's answer
 * returns through onActivityResult and may open the app's settings page.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.repairpal.details

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.app.ActivityCompat

import com.google.android.gms.maps.model.LatLng

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.model.repairpal.DtcDescription
import io.moj.mobile.android.motion.data.model.repairpal.ServiceDescription
import io.moj.mobile.android.motion.ui.features.vehicles.repairpal.RepairpalBaseFragment
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment
import io.moj.mobile.android.motion.ui.shared.BottomViewPresenter
import io.moj.mobile.android.motion.util.CustomerSupportUtils
import io.moj.mobile.module.utility.android.extension.string
import io.moj.mobile.module.utility.android.os.PermissionUtils

/**
 * Acts as the listener for the bottom bar's right button, so tapping "call for quote" lands in
 * onRightButtonClicked.
 */
class RepairpalServiceDetailsFragment :
    RepairpalBaseFragment(),
    BottomViewPresenter.OnRightButtonClickListener {

    private lateinit var root: View

    private lateinit var detailsPresenter: RepairpalServiceDetailsPresenter
    /**
     * Set only inside the arguments block; if the fragment has no arguments it stays uninitialised
     * and reading it would throw.
     */
    private lateinit var locName: String
    /**
     * Nullable because the argument is read with a safe cast; every later use checks it before
     * calling.
     */
    private var serviceDescription: ServiceDescription? = null
    private var dtcDescription: DtcDescription? = null
    private var vehicleName: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_repairpal_description, container, false)

        // Get the relevant arguments
        arguments?.apply {
            // A missing or wrongly typed argument yields null rather than a ClassCastException,
            // because `as?` is used.
            dtcDescription = getSerializable(ARG_DTC_DESCRIPTION) as? DtcDescription
            serviceDescription = getSerializable(ARG_SERVICE_DESCRIPTION) as? ServiceDescription
            // Assigns the base class's location field, which may legitimately be null since
            // newArguments accepts a null location.
            location = getParcelable(ARG_VEHICLE_LOCATION)
            vehicleName = string(ARG_VEHICLE_NAME)

            // Null when no trouble code was passed, so the base class sees no code in that case.
            dtcCode = dtcDescription?.code
            // Requires a service description with a display address; if either is null this throws
            // a NullPointerException.
            locName = serviceDescription!!.displayAddress!!
        }

        // Set up the presenter
        detailsPresenter = RepairpalServiceDetailsPresenter(root, childFragmentManager)

        // Setup the dtc state view if applicable
        detailsPresenter.setDtcStateView(dtcDescription)

        // Copied into locals so Kotlin can smart-cast them after the null check; the mutable
        // properties themselves cannot be smart-cast.
        val service = serviceDescription
        val vehicleLocation = location

        // Setup the service descriptor with this service's details and
        // the user's location
        if (service != null && vehicleLocation != null) {
            // Only runs when both the service and the vehicle location exist, so without a
            // location the service section is never filled.
            detailsPresenter.setServiceDescription(
                service, LatLng(vehicleLocation.latitude, vehicleLocation.longitude)
            )
        }

        // Set up bottom view click listeners
        val bottomView = root.findViewById<View>(R.id.container_bottom_view)
        // The third argument, this fragment, receives the click callback.
        BottomViewPresenter.Builder(bottomView)
            .withRightButton(R.string.repairpal_call_for_quote, false, this)
            .build()

        return root
    }

    override fun onRightButtonClicked() {
        trackEvent(Event.SERVICE_QUOTE_CALL_FOR_QUOTE_TAPPED)

        // True when the user has denied the permission before, so the explanation dialog is shown
        // instead of prompting again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(repairpalActivity, Manifest.permission.CALL_PHONE)) {
            showPermissionExplanationDialog()
        } else if (CustomerSupportUtils.canCall(context!!)) {
            serviceDescription?.phoneNumber?.also { phoneNumber ->
                CustomerSupportUtils.callPhone(repairpalActivity, phoneNumber)
            }
        } else {
            // The answer arrives in onRequestPermissionsResult under this request code.
            requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), REQUEST_CODE_REQUEST_PERMISSIONS)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_CODE_REQUEST_PERMISSIONS) {
            // Both the current permission state and the result array must show a grant before the
            // call is placed.
            if (PermissionUtils.hasPermission(context!!, Manifest.permission.CALL_PHONE) &&
                PermissionUtils.isPermissionGranted(grantResults)
            ) {
                serviceDescription?.phoneNumber?.also { phoneNumber ->
                    CustomerSupportUtils.callPhone(repairpalActivity, phoneNumber)
                }
            } else {
                // A denial leads to the same explanation dialog as the rationale case, offering
                // the settings page.
                showPermissionExplanationDialog()
            }
        } else {
            // Requests this fragment did not start go to the base class unchanged.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun showPermissionExplanationDialog() {
        val dialog = AlertDialogFragment.newInstance(
            titleRes = R.string.call_permission_disabled_title,
            messageRes = getString(R.string.call_permission_disabled_message, getString(R.string.app_name)),
            positiveLabelRes = getString(R.string.call_permission_disabled_go_to_settings),
            negativeLabelRes = getString(R.string.cancel),
            cancelable = true
        )
        // Targeting this fragment with its own request code routes the dialog's result back to
        // onActivityResult here.
        dialog.setTargetFragment(this, REQUEST_CODE_CALL_PERMISSIONS_DISABLED)
        dialog.show(fragmentManager!!, TAG_CALL_PERMISSIONS_DISABLED_DIALOG)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Settings open only when the dialog reports RESULT_OK for this code; cancelling or any
        // other result does nothing.
        if (requestCode == REQUEST_CODE_CALL_PERMISSIONS_DISABLED && resultCode == Activity.RESULT_OK) {
            // Take the user to the app's settings page
            startActivity(PermissionUtils.getAppSettingsIntent(context!!))
        }
    }

    companion object {
        /**
         * The two codes must differ, since they tell the permission reply and the dialog reply
         * apart.
         */
        private const val REQUEST_CODE_REQUEST_PERMISSIONS = 0
        private const val REQUEST_CODE_CALL_PERMISSIONS_DISABLED = 1

        private const val ARG_VEHICLE_LOCATION = "ARG_VEHICLE_LOCATION"
        private const val ARG_SERVICE_DESCRIPTION = "ARG_SERVICE_DESCRIPTION"
        private const val ARG_DTC_DESCRIPTION = "ARG_DTC_DESCRIPTION"
        private const val ARG_VEHICLE_NAME = "ARG_VEHICLE_NAME"

        private const val TAG_CALL_PERMISSIONS_DISABLED_DIALOG = "TAG_CALL_PERMISSIONS_DISABLED_DIALOG"

        /**
         * Builds the bundle that onCreateView reads back key by key; these keys must match the
         * ones read there.
         */
        fun newArguments(
            vehicleLocation: Location?,
            serviceDescription: ServiceDescription,
            dtcDescription: DtcDescription?,
            vehicleName: String
        ): Bundle = Bundle().apply {
            putParcelable(ARG_VEHICLE_LOCATION, vehicleLocation)
            putSerializable(ARG_SERVICE_DESCRIPTION, serviceDescription)
            putSerializable(ARG_DTC_DESCRIPTION, dtcDescription)
            putString(ARG_VEHICLE_NAME, vehicleName)
        }

        /**
         * Creates the fragment with its arguments already attached, so onCreateView can read them.
         */
        fun newInstance(
            vehicleLocation: Location?,
            serviceDescription: ServiceDescription,
            dtcDescription: DtcDescription?,
            vehicleId: String
        ): RepairpalServiceDetailsFragment {
            val args = newArguments(vehicleLocation, serviceDescription, dtcDescription, vehicleId)
            return RepairpalServiceDetailsFragment().apply {
                arguments = args
            }
        }
    }
}
