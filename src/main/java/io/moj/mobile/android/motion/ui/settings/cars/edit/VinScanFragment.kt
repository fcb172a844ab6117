/*
 * Runs the camera VIN capture screen. A BarcodeOrNumberCapturePresenter drives the preview and
 * reports decoded barcodes and camera permission outcomes back to this fragment. onResume, onPause
 * and onDestroy forward to the presenter, and onResume also re-arms scanning. The scanEnabled flag
 * lets one barcode through at a time: a parsed VIN goes to VinScanActivity, and a parse failure
 * re-arms the flag. When permission is denied, a tappable container re-requests the camera
 * permission, and the result comes back through the same granted and denied handlers.
 */
package io.moj.mobile.android.motion.ui.settings.cars.edit

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.DialogFragment

import io.moj.java.sdk.logging.Log
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.helper.PermissionManager
import io.moj.mobile.android.motion.ui.BaseMenuFragment
import io.moj.mobile.android.motion.ui.shared.BarcodeOrNumberCapturePresenter
import io.moj.mobile.android.motion.ui.shared.ProgressDialogFragment
import io.moj.mobile.android.motion.ui.shared.camera.CameraSourcePreview
import io.moj.mobile.module.utility.android.validation.BarcodeUtils

import java.text.ParseException
import java.util.ArrayList

import org.koin.android.ext.android.getKoin

/**
 * Provides a camera capture interface to capture a VIN.
 */
class VinScanFragment : BaseMenuFragment(),
    BarcodeOrNumberCapturePresenter.OnBarcodeResultListener,
    BarcodeOrNumberCapturePresenter.OnCameraPermissionListener {

    private lateinit var noPermissionContainer: View
    private lateinit var viewFinderContainer: View
    private lateinit var viewFinder: View
    private lateinit var checkImageView: ImageView
    private var barcodeCapturePresenter: BarcodeOrNumberCapturePresenter? = null
    /**
     * Stays false until the first onResume, so barcodes reported before then are dropped.
     */
    private var scanEnabled: Boolean = false
    private var vin: String? = null

    override fun getFragmentLayout() = R.layout.fragment_vin_scan

    override fun getFragmentTitle() = R.string.camera_scan_vin_title

    override fun getFragmentOptionMenuLayout() = 0

    override fun getMenuClickItems() = ArrayList<Int>()

    override fun onMenuItemClick(item: MenuItem?) = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // root is read right after this call, so the super call must already have inflated the
        // layout into it.
        super.onCreateView(inflater, container, savedInstanceState)
        noPermissionContainer = root.findViewById(R.id.container_no_permission)
        noPermissionContainer.setOnClickListener(this)
        viewFinderContainer = root.findViewById(R.id.container_viewfinder)
        viewFinder = viewFinderContainer.findViewById(R.id.viewfinder)
        checkImageView = viewFinderContainer.findViewById(R.id.img_check)

        barcodeCapturePresenter = BarcodeOrNumberCapturePresenter(
            getKoin().rootScope.get(),
            activity as Activity, root.findViewById<View>(R.id.preview) as CameraSourcePreview,
            true, false, BarcodeOrNumberCapturePresenter.BarcodeType.BARCODE_VIN
        ).apply {
            setCallBack(this@VinScanFragment)
            setOnCameraPermissionListener(this@VinScanFragment)
        }

        return root
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Passes this fragment and REQUEST_CODE_REQUEST_PERMISSIONS so that the answer reaches
            // onRequestPermissionsResult below.
            R.id.container_no_permission ->
                getKoin().rootScope.get<PermissionManager>().forceRequest(
                    this, REQUEST_CODE_REQUEST_PERMISSIONS, Manifest.permission.CAMERA
                )
        }
    }

    override fun onResume() {
        super.onResume()
        barcodeCapturePresenter?.onResume()
        scanEnabled = true
    }

    override fun onPause() {
        super.onPause()
        barcodeCapturePresenter?.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            REQUEST_CODE_REQUEST_PERMISSIONS -> {
                // An empty grantResults counts as a denial. Only the first entry is checked,
                // because a single permission is requested.
                if (grantResults.isNotEmpty()
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    onCameraPermissionGranted()
                } else {
                    onCameraPermissionDenied()
                }
            }
            else -> {
                // Codes this fragment did not issue are logged and passed on to super.
                Log.d(TAG, "Got unexpected permission result: $requestCode")
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    /**
     * Synchronized on the fragment instance. The permission container is always hidden, but the
     * viewfinder is reset only when neither the progress dialog nor the network error dialog is
     * showing.
     */
    @Synchronized
    override fun onCameraPermissionGranted() {
        noPermissionContainer.visibility = View.GONE
        if (dialog == null) {
            resetViewfinder()
        }
    }

    override fun onCameraPermissionDenied() {
        // A denial that arrives while the fragment is not resumed leaves the container's
        // visibility unchanged.
        if (isResumed) {
            noPermissionContainer.visibility = View.VISIBLE
        }
    }

    override fun onBarcodeResult(barcode: String) {
        // The flag is cleared before parsing, so barcodes that arrive during handling are ignored.
        // After a success it stays false until onResume sets it again.
        if (scanEnabled) {
            scanEnabled = false

            try {
                vin = BarcodeUtils.parseVIN(barcode)
                android.util.Log.d(TAG, "Found valid VIN: " + vin)
                // The cast assumes the host is VinScanActivity, whose onVinScanResult sets the
                // result and finishes the activity.
                vin?.run {
                    (activity as VinScanActivity).onVinScanResult(this)
                }

                // Posting to the root view queues these view changes on the UI thread, whichever
                // thread delivered the callback.
                root.post {
                    checkImageView.visibility = View.VISIBLE
                    viewFinder.isActivated = true
                }
            } catch (pe: ParseException) {
                android.util.Log.e(TAG, "Parsed " + barcode + " barcode not a valid IMEI ", pe)
                // Re-arming the flag lets the next decoded barcode be tried.
                scanEnabled = true
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        barcodeCapturePresenter?.onDestroy()
    }

    /**
     * Looks for the progress dialog first, then the network error dialog, and returns null when
     * neither is present. The !! throws if dialogHelper is null.
     */
    private val dialog: DialogFragment?
        get() {
            var dialog = dialogHelper!!.getDialog(ProgressDialogFragment.TAG)
            if (dialog == null) {
                dialog = dialogHelper!!.getDialog(TAG_NETWORK_ERROR_DIALOG)
            }
            return dialog
        }

    /**
     * Clears the activated state that a successful scan sets, then brings the viewfinder container
     * to the front of its siblings and redraws it.
     */
    private fun resetViewfinder() {
        viewFinder.isActivated = false
        viewFinderContainer.bringToFront()
        viewFinderContainer.invalidate()
    }

    companion object {
        private val TAG = VinScanFragment::class.java.simpleName

        /**
         * Matched in onRequestPermissionsResult.
         */
        private const val REQUEST_CODE_REQUEST_PERMISSIONS = 0
        private const val TAG_NETWORK_ERROR_DIALOG = "TAG_NETWORK_ERROR_DIALOG"

        fun newInstance(): VinScanFragment {
            return VinScanFragment()
        }
    }

}
