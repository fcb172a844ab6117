/*
 * Shows a camera preview, captures one JPEG when the shutter view is tapped, saves it through
 * SaveImageAsyncTask and returns the saved image's Uri as the activity result. The preview runs
 * only between onResume and onPause. A progress dialog stays up from the tap until the capture
 * fails or onImageReady arrives. onImageReady sets RESULT_OK with the Uri, or RESULT_CANCELED when
 * it is null, and finishes. Callers launch with newIntent and read the result with
 * getUriFromResultIntent, which share the private result key.
 */
package io.moj.mobile.android.motion.ui.settings.photo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast
import android.widget.ToggleButton
import androidx.appcompat.widget.Toolbar
import com.wonderkiln.camerakit.CameraKit
import com.wonderkiln.camerakit.CameraView
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.AuthenticatedActivity
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category.DocumentCategory
import io.moj.mobile.android.motion.ui.shared.ProgressDialogFragment
import io.moj.mobile.android.motion.ui.shared.camera.SaveImageAsyncTask
import io.moj.mobile.module.utility.android.view.ToolbarUtils

class PhotoCameraActivity : AuthenticatedActivity(), View.OnClickListener,
    SaveImageAsyncTask.OnImageReadyListener, CompoundButton.OnCheckedChangeListener {

    companion object {
        private const val CAMERA_IMAGE_FILENAME = "camera_image"
        private const val FROM_ON_BOARDING = "is_from_on_boarding"

        /**
         * Only the on-boarding flag is always written; the category and asset name are added only
         * when non-null, so a reader must treat their absence as not given.
         */
        fun newIntent(
            context: Context,
            fromOnBoarding: Boolean = false,
            assetName: String? = null,
            parentCategory: DocumentCategory? = null
        ) =
            Intent(context, PhotoCameraActivity::class.java).apply {
                putExtra(FROM_ON_BOARDING, fromOnBoarding)
                if (parentCategory != null)
                    // The enum's ordinal is stored rather than its name, so whoever reads it must
                    // map it back with the same DocumentCategory order.
                    putExtra("DOCUMENT_CATEGORY", parentCategory.ordinal)
                if (assetName != null){
                    putExtra("ASSET_NAME", assetName)
                }
            }
        /**
         * Returns null when data is null or holds no Uri under the result key, as after
         * RESULT_CANCELED.
         */
        fun getUriFromResultIntent(data: Intent?): Uri? {
            return data?.getParcelableExtra(EXTRA_RESULT_URI)
        }

        private fun newResultIntent(uri: Uri): Intent =
            Intent().apply {
                putExtra(EXTRA_RESULT_URI, uri)
            }

        private const val EXTRA_RESULT_URI = "EXTRA_RESULT_URI"
    }

    private lateinit var cameraView: CameraView

    private var isFromOnBoarding = false

    override val backTappedEvent: Event
        get() = Event.PHOTO_CAMERA_TAKE_PHOTO_CANCEL_TAPPED

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        cameraView = findViewById(R.id.camera)
        // An intent with no extras makes the !! throw here; newIntent always puts this flag, so
        // launch through it.
        this.isFromOnBoarding = intent.extras?.getBoolean(FROM_ON_BOARDING, false)!!
        findViewById<View>(R.id.img_button).setOnClickListener(this)
        findViewById<ToggleButton>(R.id.flash_light).setOnCheckedChangeListener(this)

        initToolbar()
    }

    private fun initToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        ToolbarUtils.setupActionBar(this, toolbar, true, null)
        supportActionBar?.title = getString(R.string.generic_photo_camera_option)
    }

    override fun onResume() {
        super.onResume()
        // Paired with stop in onPause, so the camera is held only while the activity is in the
        // foreground.
        cameraView.start()
    }

    override fun onPause() {
        cameraView.stop()
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val superResult = super.onCreateOptionsMenu(menu)

        // The close item is inflated only for on-boarding, and returning true makes that menu show
        // even if the superclass returned false.
        return if (isFromOnBoarding) {
            menuInflater.inflate(R.menu.menu_close, menu)
            menu.findItem(R.id.close).actionView.setOnClickListener { finish() }
            true
        } else {
            superResult
        }
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.img_button) {
            trackEvent(Event.PHOTO_CAMERA_TAKE_PHOTO_PHOTO_CAPTURE_TAPPED)
            // The dialog goes up before capture, so both branches of the callback must lead to
            // hideSavingProgressDialog.
            showSavingProgressDialog()
            cameraView.captureImage {
                if (it != null) {
                    // This activity is both the context and the listener, so the saved Uri comes
                    // back through onImageReady.
                    val saveImageTask = SaveImageAsyncTask(this, this, CAMERA_IMAGE_FILENAME)
                    saveImageTask.execute(it.jpeg)
                } else {
                    hideSavingProgressDialog()
                    Toast.makeText(this, R.string.photo_error_camera, Toast.LENGTH_SHORT).show()
                }
            }
        } else if (v?.id == R.id.close) {
            finish()
        }
    }

    override fun onCheckedChanged(compButton: CompoundButton?, isChecked: Boolean) {
        // Other toggles are ignored; the checked state maps directly to flash on or off.
        if (compButton?.id == R.id.flash_light) {
            if (isChecked) {
                cameraView.flash = CameraKit.Constants.FLASH_ON
            } else {
                cameraView.flash = CameraKit.Constants.FLASH_OFF
            }
        }
    }

    override fun onImageReady(result: Uri?) {
        hideSavingProgressDialog()

        if (result != null) {
            setResult(Activity.RESULT_OK, newResultIntent(result))
        } else {
            setResult(Activity.RESULT_CANCELED)
        }
        // Finishing in both branches returns the caller's result as soon as saving ends.
        finish()
    }

    // region ProgressDialog
    private fun showSavingProgressDialog() {
        ProgressDialogFragment.newInstance(getString(R.string.saving), false).show(
            supportFragmentManager, ProgressDialogFragment.TAG)
    }

    private fun hideSavingProgressDialog() {
        (supportFragmentManager.findFragmentByTag(ProgressDialogFragment.TAG) as? ProgressDialogFragment)?.dismissAllowingStateLoss()
    }
}
