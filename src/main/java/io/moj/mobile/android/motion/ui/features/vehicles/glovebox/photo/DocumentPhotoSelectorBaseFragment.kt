package io.moj.mobile.android.motion.ui.features.vehicles.glovebox.photo

import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.View

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.settings.photo.PhotoSelectorBaseFragment
import io.moj.mobile.android.motion.ui.shared.RequestPhotoBottomSheetFragment

/**
 * A screen that adds a photo of a document: [showPhotoOptionSelectorFragment] offers the camera,
 * the device's pictures or no photo at all, and the choice arrives in [onPhotoSelected] (null when
 * the user goes on without one). The picked picture is used as it is, not cropped.
 */
abstract class DocumentPhotoSelectorBaseFragment : PhotoSelectorBaseFragment(),
    RequestPhotoBottomSheetFragment.OnPhotoOptionListener,
    DialogInterface.OnClickListener {

    /**
     * The photo the user took or picked (a file or content URI), or null for none.
     */
    abstract fun onPhotoSelected(imageUri: Uri?)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The sheet keeps its options across recreation but not its listener.
        (childFragmentManager.findFragmentByTag(RequestPhotoBottomSheetFragment.TAG) as? RequestPhotoBottomSheetFragment)
            ?.setListener(this)
    }

    fun showPhotoOptionSelectorFragment() {
        RequestPhotoBottomSheetFragment.newInstance(
            R.string.generic_photo_device_option,
            R.string.generic_photo_camera_option,
            R.string.generic_photo_without_option,
            isGalleryOption = true,
            isCameraOption = true,
            isWithoutPhotoOption = true
        ).apply {
            setListener(this@DocumentPhotoSelectorBaseFragment)
            show(this@DocumentPhotoSelectorBaseFragment.childFragmentManager, RequestPhotoBottomSheetFragment.TAG)
        }
    }

    override fun onDeviceOptionSelected() {
        requestImageFromGallery()
    }

    override fun onCameraOptionSelected() {
        requestImageFromCamera()
    }

    override fun onWithoutPhotoOptionSelected() {
        onPhotoSelected(null)
    }

    /** A document photo needs no editing: the taken or picked picture is the document's photo. */
    override fun launchPhotoEditorFragment(imageUri: Uri, isCameraIntent: Boolean) {
        onPhotoSelected(imageUri)
    }
}
