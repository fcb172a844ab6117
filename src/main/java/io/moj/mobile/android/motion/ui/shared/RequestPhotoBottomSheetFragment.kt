/*
 * Shows a bottom sheet with up to three photo choices (gallery, camera, or going on without a
 * photo) and reports the tapped one to a listener. newInstance packs the label string ids and the
 * visibility flags into the fragment arguments, and onCreateDialog reads them back to build the
 * sheet. A row listens for clicks only when its flag is true; otherwise it is hidden. Every click,
 * and swiping the sheet to hidden, dismisses the dialog. The listener is a plain field rather than
 * an argument, so setListener has to be called again whenever the fragment is recreated.
 */
package io.moj.mobile.android.motion.ui.shared

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import io.moj.mobile.android.motion.R
import io.moj.mobile.module.utility.android.extension.boolean
import io.moj.mobile.module.utility.android.extension.int

class RequestPhotoBottomSheetFragment : BottomSheetDialogFragment(), View.OnClickListener {

    /**
     * Optional receiver of the choice. When it is null, a click only dismisses the sheet.
     */
    private var listener: OnPhotoOptionListener? = null
    /**
     * Holds the inflated content view. It is null until onCreateDialog runs, and the methods below
     * that use root!! depend on that having happened.
     */
    private var root: View? = null

    /**
     * Attached to the sheet's BottomSheetBehavior in onCreateDialog. Only the hidden state is
     * acted on, and sliding is ignored.
     */
    private val callback = object : BottomSheetBehavior.BottomSheetCallback() {

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            when (newState) {
                BottomSheetBehavior.STATE_HIDDEN -> dismiss()
                else -> {}
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The view is inflated with no parent because setContentView attaches it to the dialog.
        // That placement is what later gives root the sheet container as its parent.
        root = View.inflate(context, R.layout.fragment_photo_chooser_layout, null).also {
            dialog.setContentView(it)
            // The gallery row's label is set from EXTRA_DEVICE_OPTION_TEXT. That matches onClick,
            // which reports a gallery tap as onDeviceOptionSelected.
            it.findViewById<TextView>(R.id.device_option).setText(arguments.int(EXTRA_DEVICE_OPTION_TEXT))
            it.findViewById<TextView>(R.id.camera_option).setText(arguments.int(EXTRA_CAMERA_OPTION_TEXT))
            it.findViewById<TextView>(R.id.without_photo_option).setText(arguments.int(EXTRA_WITHOUT_PHOTO_OPTION_TEXT))
        }

        // Each optional row follows the same rule: if its flag is true it gets this fragment as
        // click listener and becomes VISIBLE, and if false it is GONE.
        root!!.findViewById<View>(R.id.camera_option_layout).apply {
            visibility = if (arguments.boolean(EXTRA_CAMERA)) {
                setOnClickListener(this@RequestPhotoBottomSheetFragment)
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        root!!.findViewById<View>(R.id.gallery_option_layout).apply {
            visibility = if (arguments.boolean(EXTRA_GALLERY)) {
                setOnClickListener(this@RequestPhotoBottomSheetFragment)
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        root!!.findViewById<View>(R.id.without_photo_option_layout).apply {
            visibility = if (arguments.boolean(EXTRA_WITHOUT_PHOTO)) {
                setOnClickListener(this@RequestPhotoBottomSheetFragment)
                View.VISIBLE
            } else {
                View.GONE
            }
            setOnClickListener(this@RequestPhotoBottomSheetFragment)
        }

        // Dismiss the dialog once the sheet is swiped away
        val parent = root!!.getParent() as View
        // The cast only succeeds after setContentView above, which puts root inside the sheet
        // container that the dialog hosts in a CoordinatorLayout.
        val params = parent.layoutParams as CoordinatorLayout.LayoutParams
        val behavior = params.behavior
        if (behavior is BottomSheetBehavior<*>) {
            (behavior as BottomSheetBehavior<View>).setBottomSheetCallback(callback)
        }
        return dialog
    }

    /**
     * Maps the tapped row id to the matching listener call. Any other id fires no callback, but
     * the dialog is still dismissed.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.gallery_option_layout -> listener?.onDeviceOptionSelected()
            R.id.camera_option_layout -> listener?.onCameraOptionSelected()
            R.id.without_photo_option_layout -> listener?.onWithoutPhotoOptionSelected()
        }
        dismiss()
    }

    /**
     * Writes the new flag into the arguments so that a later onCreateDialog rebuilds the same
     * state, then applies it straight away. This must only be called after onCreateDialog, because
     * root!! throws while root is null.
     */
    fun setCameraOptionEnabled(enabled: Boolean) {
        arguments?.putBoolean(EXTRA_CAMERA, enabled)
        root!!.findViewById<View>(R.id.camera_option_layout).apply {
            visibility = if (arguments.boolean(EXTRA_CAMERA)) {
                setOnClickListener(this@RequestPhotoBottomSheetFragment)
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    interface OnPhotoOptionListener {

        fun onDeviceOptionSelected()

        fun onCameraOptionSelected()

        fun onWithoutPhotoOptionSelected()
    }

    fun setListener(listener: OnPhotoOptionListener) {
        this.listener = listener
    }

    companion object {

        private const val EXTRA_DEVICE_OPTION_TEXT = "EXTRA_DEVICE_OPTION_TEXT"
        private const val EXTRA_CAMERA_OPTION_TEXT = "EXTRA_CAMERA_OPTION_TEXT"
        private const val EXTRA_WITHOUT_PHOTO_OPTION_TEXT = "EXTRA_WITHOUT_PHOTO_OPTION_TEXT"
        private const val EXTRA_GALLERY = "EXTRA_GALLERY"
        private const val EXTRA_CAMERA = "EXTRA_CAMERA"
        private const val EXTRA_WITHOUT_PHOTO = "EXTRA_WITHOUT_PHOTO"

        val TAG: String = RequestPhotoBottomSheetFragment::class.java.simpleName

        /**
         * All six values go into the arguments Bundle, which the fragment framework keeps across
         * recreation, rather than into fields.
         */
        fun newInstance(
            @StringRes deviceOptionText: Int,
            @StringRes cameraOptionText: Int,
            @StringRes withoutPhotoOptionText: Int,
            isGalleryOption: Boolean,
            isCameraOption: Boolean,
            isWithoutPhotoOption: Boolean
        ): RequestPhotoBottomSheetFragment {
            val fragment = RequestPhotoBottomSheetFragment()
            val bundle = Bundle()
            bundle.putInt(EXTRA_DEVICE_OPTION_TEXT, deviceOptionText)
            bundle.putInt(EXTRA_CAMERA_OPTION_TEXT, cameraOptionText)
            bundle.putInt(EXTRA_WITHOUT_PHOTO_OPTION_TEXT, withoutPhotoOptionText)
            bundle.putBoolean(EXTRA_GALLERY, isGalleryOption)
            bundle.putBoolean(EXTRA_CAMERA, isCameraOption)
            bundle.putBoolean(EXTRA_WITHOUT_PHOTO, isWithoutPhotoOption)
            fragment.arguments = bundle
            return fragment
        }
    }
}
