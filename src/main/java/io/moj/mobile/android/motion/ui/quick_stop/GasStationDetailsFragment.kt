/*
 * Shows the details of one GasStation passed in the arguments bundle and handles the user actions
 * raised through GasStationPresenter: the right bottom button opens the station's address in a
 * maps app, and callPhone runs the CALL_PHONE permission flow before dialing. onCreate reads the
 * station and sends an engagement event. onCreateView depends on that and builds the presenter,
 * sets the host toolbar title to the brand name, and saves the station into history with the
 * displayed price. A refused permission leads to an explanation dialog, and that dialog's positive
 * result comes back through onActivityResult and opens the app's settings screen. The host must be
 * a GasStationsActivity, because the casts fail otherwise.
 */
package io.moj.mobile.android.motion.ui.quick_stop

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.opis.GasStation
import io.moj.mobile.android.motion.helper.ApptentiveEvent
import io.moj.mobile.android.motion.helper.ApptentiveManager
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.GasStationsActivity
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment
import io.moj.mobile.android.motion.ui.shared.BottomViewPresenter
import io.moj.mobile.android.motion.ui.shared.addressPicker.HistoryViewModel
import io.moj.mobile.android.motion.util.CustomerSupportUtils
import io.moj.mobile.android.motion.util.extension.startIntentForMapActivity
import io.moj.mobile.module.utility.android.os.PermissionUtils
import io.moj.mobile.module.utility.android.view.ToolbarUtils
import org.koin.android.ext.android.getKoin

class GasStationDetailsFragment : BaseFragment(), BottomViewPresenter.OnRightButtonClickListener,
    GasStationPresenter.Listener {

    private lateinit var presenter: GasStationPresenter
    /**
     * Set only in onCreate from ARG_GAS_STATION, and every later method reads it, so the fragment
     * must be built with newInstance or newArguments.
     */
    private lateinit var gasStation: GasStation
    private lateinit var historyViewModel: HistoryViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The event is sent on each onCreate, and that includes recreation after a configuration
        // change.
        with(getKoin().rootScope.get<ApptentiveManager>()) {
            engage(ApptentiveEvent.GAS_STATION_DIRECTION_TAPPED)
        }

        arguments?.let {
            // The !! throws if the bundle holds no station.
            gasStation = it.getParcelable(ARG_GAS_STATION)!!
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(getFragmentLayout(), container, false)

        // The fragment is passed as the presenter's Listener, which declares callPhone.
        presenter = GasStationPresenter(view, childFragmentManager, this)

        presenter.setGasStationDescription(gasStation, this)

        (activity as GasStationsActivity).run { ToolbarUtils.setupActionBar(this@run, findViewById(R.id.toolbar), true, gasStation.brandName) }

        // A history entry, when the presenter returns one, gets its price replaced by the price
        // string shown under the active filter before it is saved. A null result skips the history
        // step.
        presenter.getGasStationIntoHistory()?.let {
            it.price = arguments?.getString(ARG_DISPLAYED_PRICE_BY_FILTER)
            historyViewModel = HistoryViewModel.create(activity as GasStationsActivity)
            historyViewModel.toHistory(it)
        }

        return view
    }

    override fun onRightButtonClicked() {
        gasStation.address1?.let {
            // A geo:0,0?q= URI asks a maps app to search for the encoded address instead of fixed
            // coordinates. A station with no address1 does nothing.
            val gmmIntentUri = Uri.parse("geo:0,0?q=${Uri.encode(it)}")
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            // Skipped when the fragment is detached and context is null.
            context?.run { startIntentForMapActivity(this, mapIntent, TAG) }
        }
    }

    override fun callPhone() {
        // True after an earlier denial, so the explanation dialog is shown instead of asking
        // again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                requireActivity(),
                Manifest.permission.CALL_PHONE
            )
        ) {
            showPermissionExplanationDialog()
        } else {
            if (CustomerSupportUtils.canCall(requireContext())) {
                // A station with no phone number does nothing, even when calling is allowed.
                gasStation.phone?.let { CustomerSupportUtils.callPhone(requireActivity(), it) }
            } else {
                // The answer arrives in onRequestPermissionsResult.
                requestPermissions(
                    arrayOf(Manifest.permission.CALL_PHONE),
                    REQUEST_CODE_REQUEST_PERMISSIONS
                )
            }
        }
    }

    /**
     * Targeting this fragment with REQUEST_CODE_CALL_PERMISSIONS_DISABLED lets onActivityResult
     * match the result this dialog returns.
     */
    private fun showPermissionExplanationDialog(): AlertDialogFragment {
        val appName: String = getString(R.string.app_name)
        val dialog = AlertDialogFragment.newInstance(
            R.string.call_permission_disabled_title,
            getString(R.string.call_permission_disabled_message, appName),
            getString(R.string.call_permission_disabled_go_to_settings),
            null,
            getString(R.string.cancel),
            true
        )
        dialog.setTargetFragment(this, REQUEST_CODE_CALL_PERMISSIONS_DISABLED)
        dialog.show(requireFragmentManager(), TAG_CALL_PERMISSIONS_DISABLED_DIALOG)
        return dialog
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The request code is not checked. The call proceeds only when the permission is held and
        // the grant results report it granted. In every other case the explanation dialog is shown
        // again.
        if (!PermissionUtils.hasPermission(requireContext(), Manifest.permission.CALL_PHONE) || !PermissionUtils.isPermissionGranted(grantResults)) {
            // The user has either denied the permission or disabled it for this app.
            showPermissionExplanationDialog()
        } else {
            // Dials the stored station phone, and a null phone does nothing.
            gasStation.phone?.let { CustomerSupportUtils.callPhone(requireContext(), it) }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // The user pressed "GO TO SETTINGS" in the explanation dialog.
            REQUEST_CODE_CALL_PERMISSIONS_DISABLED -> if (resultCode == Activity.RESULT_OK) {
                context?.startActivity(PermissionUtils.getAppSettingsIntent(requireContext()))
            }
        }
    }

    fun getFragmentLayout(): Int {
        return R.layout.fragment_quick_stop
    }

    companion object {

        private val TAG = GasStationDetailsFragment::class.java.simpleName
        private const val ARG_VEHICLE_LOCATION = "ARG_VEHICLE_LOCATION"
        private const val ARG_GAS_STATION = "ARG_GAS_STATION"
        private const val ARG_DISPLAYED_PRICE_BY_FILTER = "ARG_DISPLAYED_PRICE_BY_FILTER"
        /**
         * Separates the runtime permission request (0) from the settings dialog result (1).
         */
        private const val REQUEST_CODE_REQUEST_PERMISSIONS: Int = 0
        private const val REQUEST_CODE_CALL_PERMISSIONS_DISABLED: Int = 1
        private const val TAG_CALL_PERMISSIONS_DISABLED_DIALOG = "TAG_CALL_PERMISSIONS_DISABLED_DIALOG"


        @JvmOverloads
        fun newInstance(
            vehicleLocation: Location?,
            gasStation: GasStation,
            displayedPrice: String
        ): GasStationDetailsFragment {
            return GasStationDetailsFragment().apply {
                arguments = newArguments(vehicleLocation, gasStation, displayedPrice)
            }
        }

        @JvmOverloads
        fun newArguments(
            vehicleLocation: Location?,
            gasStation: GasStation,
            displayedPrice: String
        ): Bundle {

            // displayedPrice is read back in onCreateView as the history price, and
            // vehicleLocation may be null.
            return Bundle().apply {
                putParcelable(ARG_VEHICLE_LOCATION, vehicleLocation)
                putParcelable(ARG_GAS_STATION, gasStation)
                putString(ARG_DISPLAYED_PRICE_BY_FILTER, displayedPrice)
            }
        }
    }

}
