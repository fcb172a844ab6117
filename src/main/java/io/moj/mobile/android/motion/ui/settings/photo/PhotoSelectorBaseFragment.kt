/*
 * Base for fragments that get an image from the camera or the system document picker and pass its
 * Uri to the hosting PhotoSelectorBaseActivity for editing. Camera requests first check the camera
 * permission. If the user denies it with no further prompts, a dialog appears, and choosing its
 * settings option opens the app settings. A flag then makes the next onResume retry the camera if
 * the permission was granted meanwhile. Gallery picks take a persistable read grant before
 * editing, and all results are sorted by request code.
 */
package io.moj.mobile.android.motion.ui.settings.photo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.BaseExitFragment
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category.DocumentCategory
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment
import io.moj.mobile.module.utility.android.os.PermissionUtils

abstract class PhotoSelectorBaseFragment : BaseExitFragment() {
    companion object {
        const val REQUEST_CODE_CAMERA_PERMISSION = 1
        /**
         * The dialog sends its result to onActivityResult under this code; RESULT_OK means the
         * user chose to open settings.
         */
        const val REQUEST_CODE_CAMERA_PERMISSION_DENIED = 110
        private const val REQUEST_CODE_CAMERA_PHOTO = 101
        private const val REQUEST_CODE_PICK_IMAGE = 100
        const val TAG_CAMERA_PERMANENTLY_DENIED_DIALOG = "tag_camera_permanently_denied_dialog"
    }

    protected val assetName: String by lazy { arguments?.getString("ASSET_NAME") ?: "" }
    protected val parentCategory: DocumentCategory by lazy {
        DocumentCategory.values()[arguments!!.getInt("DOCUMENT_CATEGORY")]
    }

    /**
     * Set just before opening app settings and cleared on the next onResume, so the camera retry
     * happens at most once per settings visit.
     */
    private var isUpdatingCameraPermission = false

    override fun onResume() {
        super.onResume()
        if (isUpdatingCameraPermission) {
            // Cleared before the permission check, so coming back without the permission does not
            // trigger a retry later.
            isUpdatingCameraPermission = false
            // If camera permission is now enabled
            if (PermissionUtils.hasCameraPermission(requireContext())) {
                requestImageFromCamera()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_PICK_IMAGE -> {
                if (resultCode == Activity.RESULT_OK) {
                    val uri: Uri? = data?.data
                    // Masking keeps only the read-grant bit, so the flag is either
                    // FLAG_GRANT_READ_URI_PERMISSION or 0; with RESULT_OK, data is expected to be
                    // present.
                    val flag = data!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION
                    val contentResolver = activity!!.contentResolver
                    uri?.let { tempUri ->
                        contentResolver.takePersistableUriPermission(tempUri, flag)
                        launchPhotoEditorFragment(tempUri, false)
                    } ?: run { Toast.makeText(context, R.string.photo_error_gallery, Toast.LENGTH_SHORT).show() }
                }
            }
            REQUEST_CODE_CAMERA_PHOTO -> {
                if (resultCode == Activity.RESULT_OK) {
                    // A null Uri from the camera result shows an error toast instead of opening
                    // the editor.
                    val uri: Uri? = PhotoCameraActivity.getUriFromResultIntent(data)
                    uri?.let {
                        launchPhotoEditorFragment(it, true)
                    } ?: run { Toast.makeText(context, R.string.photo_error_camera, Toast.LENGTH_SHORT).show() }
                }
            }
            REQUEST_CODE_CAMERA_PERMISSION_DENIED -> {
                if (resultCode == Activity.RESULT_OK) {
                    isUpdatingCameraPermission = true
                    startActivity(PermissionUtils.getAppSettingsIntent(context!!))
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_CODE_CAMERA_PERMISSION -> {
                // An empty grantResults array, as with an interrupted request, counts as not
                // granted.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    requestImageFromCamera()
                } else if (PermissionUtils.hasCameraPermissionBeenDeniedForever(requireContext(), this)) {
                    // If the user selected "Never show again" option
                    showCameraPermanentlyDeniedDialog()
                }
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    /**
     * fromOnBoarding only reaches the camera activity when the permission is already held;
     * otherwise the permission result path calls this again with the default false.
     */
    protected fun requestImageFromCamera(fromOnBoarding: Boolean = false) {
        if (PermissionUtils.hasCameraPermission(context!!)) {
            startActivityForResult(
                    PhotoCameraActivity.newIntent(context!!, fromOnBoarding, assetName, parentCategory),
                    REQUEST_CODE_CAMERA_PHOTO
            )
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CODE_CAMERA_PERMISSION)
        }
    }

    protected fun requestImageFromGallery() {
        // A single, device-local image is requested; the persistable flag lets the
        // takePersistableUriPermission call in onActivityResult succeed.
        Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
            addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            putExtra(Intent.EXTRA_LOCAL_ONLY, true)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            type = "image/*"
            startActivityForResult(this, REQUEST_CODE_PICK_IMAGE)
        }
    }

    // Launch the photo editor fragment after selecting an image, through the hosting activity
    open fun launchPhotoEditorFragment(imageUri: Uri, isCameraIntent: Boolean) {
        (activity as? PhotoSelectorBaseActivity)?.onPhotoEdit(imageUri, isCameraIntent)
    }

    protected fun showCameraPermanentlyDeniedDialog() {
        AlertDialogFragment.newInstance(
                R.string.photo_permission_camera_title,
                getString(R.string.photo_permission_camera_body),
                getString(R.string.photo_permission_camera_settings),
                null,
                getString(R.string.cancel),
                true
        ).apply {
            // The target fragment with this request code is what routes the dialog's answer into
            // onActivityResult.
            setTargetFragment(this@PhotoSelectorBaseFragment, REQUEST_CODE_CAMERA_PERMISSION_DENIED)
            // If the fragment has no fragment manager, for example when detached, the dialog is
            // not shown.
            this@PhotoSelectorBaseFragment.fragmentManager?.let { show(it, TAG_CAMERA_PERMANENTLY_DENIED_DIALOG) }
        }
    }
}
