/*
 * A bottom sheet that offers two destinations for help: the user's car or another location.
 * setupDialog inflates the sheet and routes taps on both rows to onClick. It also attaches a
 * callback to the sheet's BottomSheetBehavior so that dragging the sheet fully hidden dismisses
 * the fragment. onClick closes the sheet first and then tells the listener given to setListener
 * which row was picked. If no listener is set, taps are ignored.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.info

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.BottomSheetCallback
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.moj.mobile.android.motion.R

class AllstateSendHelpToFragment  : BottomSheetDialogFragment(), View.OnClickListener {

    interface OnClickListener {
        fun onSendToMyCarSelected()
        fun onSendToAnotherLocationSelected()
    }

    companion object {
        val TAG: String = AllstateSendHelpToFragment::class.java.simpleName

        fun newInstance(): AllstateSendHelpToFragment {
            val fragment = AllstateSendHelpToFragment()
            fragment.arguments = newArguments()
            return fragment
        }

        /**
         * The arguments bundle is empty. This fragment needs no input.
         */
        fun newArguments(): Bundle {
            return Bundle()
        }
    }

    private var listener: OnClickListener? = null

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)

        val view = View.inflate(context, R.layout.fragment_send_help_to_layout, null)

        dialog.setContentView(view)

        view.findViewById<View>(R.id.send_to_my_car_location_layout).apply {
            setOnClickListener(this@AllstateSendHelpToFragment)
        }

        view.findViewById<View>(R.id.send_to_another_location_layout).apply {
            setOnClickListener(this@AllstateSendHelpToFragment)
        }

        // The inflated view's parent is the sheet container inside the dialog's CoordinatorLayout,
        // and the behavior is read from that container's layout params. The is check skips the
        // callback when the behavior is missing or is not a BottomSheetBehavior.
        val layoutParams = (view.parent as View).layoutParams as CoordinatorLayout.LayoutParams
        val behavior = layoutParams.behavior
        if (behavior is BottomSheetBehavior<*>) {
            behavior.setBottomSheetCallback(callback)
        }
    }

    override fun onClick(v: View) {
        // Without a listener the tap is dropped and the sheet stays open.
        if (listener == null) return

        when(v.id) {
            R.id.send_to_my_car_location_layout -> {
                // The sheet is dismissed before the listener runs, so any screen the listener
                // opens appears with the sheet already closed.
                dismiss()
                listener!!.onSendToMyCarSelected()
            }
            R.id.send_to_another_location_layout -> {
                dismiss()
                listener!!.onSendToAnotherLocationSelected()
            }
        }
    }

    fun setListener(listener: OnClickListener) {
        this.listener = listener
    }

    /**
     * STATE_HIDDEN means the user swiped the sheet away. Calling dismiss closes the dialog
     * fragment as well, instead of only hiding the sheet.
     */
    private val callback: BottomSheetCallback = object : BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
    }
}
