/*
 * Runs the onboarding step where the camera reads a device barcode, checks that it is a valid IMEI
 * and starts claiming it. The fragment builds a capture presenter over the camera preview and
 * receives its barcode and camera-permission callbacks. A scanEnabled flag lets one barcode
 * through at a time. It is cleared on each accepted or rejected scan. It is set again by onResume,
 * by the wrong-IMEI dialog's button, or 3 seconds after an alert dialog is shown or a dialog is
 * canceled. Dialog callbacks pause and resume the presenter, while the check mark and viewfinder
 * state show whether a scan was accepted.
 */
package io.moj.mobile.android.motion.ui.onboarding.devices

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.DialogFragment

import com.segment.analytics.Properties

import io.moj.java.sdk.logging.Log
import io.moj.java.sdk.model.Mojio
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.helper.PermissionManager
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment
import io.moj.mobile.android.motion.ui.shared.BarcodeOrNumberCapturePresenter
import io.moj.mobile.android.motion.ui.shared.BarcodeOrNumberCapturePresenter.BarcodeType
import io.moj.mobile.android.motion.ui.shared.ProgressDialogFragment
import io.moj.mobile.android.motion.ui.shared.camera.CameraSourcePreview
import io.moj.mobile.module.utility.android.validation.BarcodeUtils

import java.text.ParseException

import org.koin.android.ext.android.get

import retrofit2.Call
import retrofit2.Response

class OnboardingBarcodeFragment : OnboardingDeviceFragment(),
    BarcodeOrNumberCapturePresenter.OnBarcodeResultListener,
    BarcodeOrNumberCapturePresenter.OnCameraPermissionListener {

    companion object {
        private const val REQUEST_CODE_REQUEST_PERMISSIONS = 0
        private const val TAG_WRONG_ERROR_DIALOG = "TAG_WRONG_ERROR_DIALOG"
        private const val TAG_NETWORK_ERROR_DIALOG = "TAG_NETWORK_ERROR_DIALOG"

        private val TAG = OnboardingBarcodeFragment::class.java.simpleName

        fun newInstance(): OnboardingBarcodeFragment {
            return OnboardingBarcodeFragment()
        }
    }

    private lateinit var barcodeCapturePresenter: BarcodeOrNumberCapturePresenter
    private lateinit var viewFinderContainer: View
    private lateinit var noPermissionContainer: View
    private lateinit var checkImageView: ImageView
    private lateinit var viewFinder: View

    /**
     * Starts false, so barcodes that arrive before the first onResume are dropped.
     */
    private var scanEnabled = false

    override fun getFragmentLayout(): Int =
        R.layout.fragment_onboarding_barcode

    override fun getFragmentTitle(): Int =
        0

    protected override fun getBackTappedEvent(): Event =
        Event.ADD_CAR_SCAN_IMEI_BACK_TAPPED

    /**
     * The presenter and views are lateinit and assigned only here, so lifecycle or click callbacks
     * that run before this method would throw.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        root.findViewById<View>(R.id.txt_help).setOnClickListener(this)
        root.findViewById<View>(R.id.enter_manually).setOnClickListener(this)
        onboardingActivity.navigationFragment?.onNextEnabled(false)
        noPermissionContainer = root.findViewById(R.id.container_no_permission)
        noPermissionContainer.setOnClickListener(this)
        viewFinderContainer = root.findViewById(R.id.container_viewfinder)
        viewFinder = viewFinderContainer.findViewById(R.id.viewfinder)
        checkImageView = viewFinderContainer.findViewById(R.id.img_check)
        val permissionManager = get<PermissionManager>()
        barcodeCapturePresenter = BarcodeOrNumberCapturePresenter(
            permissionManager = permissionManager,
            activity = activity as Activity,
            preview = root.findViewById<View>(R.id.preview) as CameraSourcePreview,
            autoFocus = true,
            useFlash = false,
            barcodeType = BarcodeType.BARCODE_IMEI
        )
        // Barcodes now go to onBarcodeResult, and permission outcomes go to
        // onCameraPermissionGranted or onCameraPermissionDenied.
        barcodeCapturePresenter.setCallBack(this)
        barcodeCapturePresenter.setOnCameraPermissionListener(this)
        return root
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.enter_manually -> {
                trackEvent(Event.ADD_CAR_SCAN_IMEI_MANUAL_ENTRY_TAPPED)
                onboardingActivity.onManualEntry()
            }
            // The outcome returns through onRequestPermissionsResult, which reacts only to this
            // same request code.
            R.id.container_no_permission -> get<PermissionManager>()
                .forceRequest(this, REQUEST_CODE_REQUEST_PERMISSIONS, Manifest.permission.CAMERA)
            R.id.txt_help -> {
                val props = Properties()
                props["Screen name"] = "OnboardingBarcodeFragment"
                trackEvent(Event.CONTACT_CUSTOMER_CARE_TAPPED, props)
                onboardingActivity.onFindIMEI()
            }
            else -> super.onClick(v)
        }
    }

    override fun onResume() {
        super.onResume()
        barcodeCapturePresenter.onResume()
        // Re-enabled on every resume, so a scan left disabled by an earlier result or dialog is
        // turned back on after returning to the screen.
        scanEnabled = true
    }

    override fun onPause() {
        super.onPause()
        barcodeCapturePresenter.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (REQUEST_CODE_REQUEST_PERMISSIONS == requestCode) {
            // Only CAMERA is requested, so only the first result is checked. An empty array, as
            // from an interrupted request, counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                trackEvent(Event.ADD_CAR_CAMERA_ACCESS_YES_TAPPED)
                onCameraPermissionGranted()
            } else {
                trackEvent(Event.ADD_CAR_CAMERA_ACCESS_NO_TAPPED)
                onCameraPermissionDenied()
            }
        } else {
            Log.d(TAG, "Got unexpected permission result: $requestCode")
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    @Synchronized
    override fun onCameraPermissionGranted() {
        noPermissionContainer.visibility = View.GONE
        // The viewfinder is reset only when neither the progress dialog nor the network error
        // dialog is found. If either is open, it is left as it is.
        if (getDialog() == null) {
            resetViewfinder()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        barcodeCapturePresenter.onDestroy()
    }

    override fun onCameraPermissionDenied() {
        // While the fragment is not resumed, a denial leaves the no-permission prompt as it was.
        if (isResumed) {
            noPermissionContainer.visibility = View.VISIBLE
        }
    }

    override fun onClaimError(call: Call<Mojio>, response: Response<Mojio>) {
        // Hides the check mark that a valid scan showed, before the inherited error handling runs.
        checkImageView.visibility = View.GONE
        super.onClaimError(call, response)
    }

    override fun onBarcodeResult(barcode: String) {
        // Example: while scanEnabled is true, a barcode that parses sets imei and calls syncData.
        // The flag stays false, so later frames are ignored. A barcode that fails parsing briefly
        // sets the flag back to true, but showWrongImeiDialog clears it again until the dialog
        // button is clicked.
        if (scanEnabled) {
            scanEnabled = false
            try {
                imei = BarcodeUtils.parseIMEI(barcode)
                android.util.Log.d(TAG, "Found valid IMEI: $imei")
                syncData(0)
                // Posting queues the check mark and the viewfinder highlight on the view's UI
                // thread, whatever thread delivered the barcode.
                root.post {
                    checkImageView.visibility = View.VISIBLE
                    viewFinder.isActivated = true
                }
            } catch (e: ParseException) {
                scanEnabled = true
                trackEvent(Event.ADD_CAR_SCAN_IMEI_ERROR_INVALID_IMEI)
                android.util.Log.e(TAG, "Parsed $barcode barcode not a valid IMEI ", e)
                showWrongImeiDialog()
            }
        }
    }

    private fun showWrongImeiDialog() {
        scanEnabled = false
        val dialog = AlertDialogFragment.newInstance(
            R.string.dialog_title_network_error,
            getString(R.string.wrong_imei_code_dialog_message),
            getString(R.string.ok),
            null,
            true
        )
        // This button listener is the only place this method turns scanning back on.
        dialog.setOnClickListener(DialogInterface.OnClickListener { _, _ -> scanEnabled = true })
        // The !! throws if the fragment has no fragment manager, for example once it is detached.
        dialog.show(fragmentManager!!, TAG_WRONG_ERROR_DIALOG)
    }

    override fun onAlertDialogShown() {
        super.onAlertDialogShown()
        // Scanning resumes 3000 ms after an alert dialog appears, even if the dialog is still
        // open.
        root.postDelayed({ scanEnabled = true }, 3000L)
    }

    override fun onDialogShown(dialog: DialogFragment) {
        super.onDialogShown(dialog)
        // The camera preview is paused for as long as any dialog is shown.
        barcodeCapturePresenter.onPause()
    }

    /**
     * Undoes onDialogShown by resuming the presenter, clears the viewfinder highlight and
     * re-enables scanning after the same 3000 ms delay.
     */
    override fun onDialogCanceled() {
        super.onDialogCanceled()
        barcodeCapturePresenter.onResume()
        resetViewfinder()
        root.postDelayed({ scanEnabled = true }, 3000L)
    }

    /**
     * Returns the progress dialog if it is present, otherwise the network error dialog, otherwise
     * null. The !! throws if dialogHelper is null.
     */
    private fun getDialog(): DialogFragment? = dialogHelper!!.getDialog(ProgressDialogFragment.TAG)
        ?: dialogHelper!!.getDialog(TAG_NETWORK_ERROR_DIALOG)

    /**
     * Clears the activated state that onBarcodeResult sets, then raises the viewfinder container
     * above its siblings and redraws it.
     */
    private fun resetViewfinder() {
        viewFinder.isActivated = false
        viewFinderContainer.bringToFront()
        viewFinderContainer.invalidate()
    }

}
