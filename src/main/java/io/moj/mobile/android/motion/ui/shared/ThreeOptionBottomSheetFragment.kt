/*
 * Shows a bottom sheet dialog with an optional description and three tappable options, whose
 * labels newInstance passes in as fragment arguments. onCreateDialog inflates the layout and fills
 * the text views from those arguments. It sends all three option clicks to onClick and attaches a
 * callback to the sheet's BottomSheetBehavior. onClick hands the tapped option to the
 * OnDeviceOptionListener and then dismisses, and hiding the sheet, for example by swiping it down,
 * also dismisses it through the callback. setListener must be called before any option is tapped,
 * because onClick reads the lateinit listener field.
 */
package io.moj.mobile.android.motion.ui.shared

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import io.moj.mobile.android.motion.R

class ThreeOptionBottomSheetFragment : BottomSheetDialogFragment(), View.OnClickListener {
    companion object {
        val TAG: String = ThreeOptionBottomSheetFragment::class.java.simpleName

        private const val ARG_TITLE: String = "ARG_TITLE"
        private const val ARG_OPTION_ONE_LABEL: String = "ARG_OPTION_ONE_LABEL"
        private const val ARG_OPTION_TWO_LABEL: String = "ARG_OPTION_TWO_LABEL"
        private const val ARG_OPTION_THREE_LABEL: String = "ARG_OPTION_THREE_LABEL"

        /**
         * Puts the description and labels in the arguments bundle rather than in constructor
         * parameters, so onCreateDialog reads them back there and they survive the framework
         * recreating the fragment.
         */
        fun newInstance(description: String, optionOneLabel: String, optionTwoLabel: String, optionThreeLabel: String): ThreeOptionBottomSheetFragment {
            val fragment = ThreeOptionBottomSheetFragment()
            val arguments = Bundle()
            // The description is stored under ARG_TITLE, and onCreateDialog hides the description
            // view when it is empty.
            arguments.putString(ARG_TITLE, description)
            arguments.putString(ARG_OPTION_ONE_LABEL, optionOneLabel)
            arguments.putString(ARG_OPTION_TWO_LABEL, optionTwoLabel)
            arguments.putString(ARG_OPTION_THREE_LABEL, optionThreeLabel)
            fragment.arguments = arguments
            return fragment
        }
    }

    /**
     * Interface to notify that some option has been selected
     */
    interface OnDeviceOptionListener {
        /**
         * An option has been selected by the user.
         */
        fun onOptionOneSelected()
        fun onOptionTwoSelected()
        fun onOptionThreeSelected()
    }

    private lateinit var listener: OnDeviceOptionListener
    private lateinit var root: View

    @SuppressLint("RestrictedApi")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Inflated with a null parent because setContentView on the next line supplies the
        // container.
        root = View.inflate(context, R.layout.fragment_bottom_dialog_three_option_selector, null)
        dialog.setContentView(root)
        // Set title
        val txtDescription = root.findViewById<TextView>(R.id.txt_description)
        val title = arguments?.getString(ARG_TITLE)
        // A missing or empty title removes the description view instead of leaving a blank gap, so
        // newInstance("", ...) shows only the three options.
        if (title.isNullOrEmpty()) {
            txtDescription.visibility = View.GONE
        } else {
            txtDescription.text = title
        }
        val txtOptionOne = root.findViewById<TextView>(R.id.txt_option_one)
        txtOptionOne.text = arguments?.getString(ARG_OPTION_ONE_LABEL)
        val txtOptionTwo = root.findViewById<TextView>(R.id.txt_option_two)
        txtOptionTwo.text = arguments?.getString(ARG_OPTION_TWO_LABEL)
        val txtOptionThree = root.findViewById<TextView>(R.id.txt_option_three)
        txtOptionThree.text = arguments?.getString(ARG_OPTION_THREE_LABEL)
        // Init views
        root.findViewById<View>(R.id.txt_option_one).setOnClickListener(this)
        root.findViewById<View>(R.id.txt_option_two).setOnClickListener(this)
        root.findViewById<View>(R.id.txt_option_three).setOnClickListener(this)
        // Dismiss the dialog when the bottom sheet gets hidden
        val layoutParams = (root.parent as View).layoutParams as CoordinatorLayout.LayoutParams
        val behavior = layoutParams.behavior
        if (behavior != null && behavior is BottomSheetBehavior<*>) {
            behavior.setBottomSheetCallback(callback)
        }
        return dialog
    }

    override fun onClick(view: View) {
        // Picks the listener method by view id; a view with any other id calls no listener but
        // still leads to dismiss.
        when (view.id) {
            R.id.txt_option_one -> listener.onOptionOneSelected()
            R.id.txt_option_two -> listener.onOptionTwoSelected()
            R.id.txt_option_three -> listener.onOptionThreeSelected()
        }
        dismiss()
    }

    /**
     * Sets the listener that receives the result of the option selection.
     */
    fun setListener(listener: OnDeviceOptionListener) {
        this.listener = listener
    }

    /**
     * Although it is written after onCreateDialog, this property is initialized when the fragment
     * is constructed, so it already exists when onCreateDialog installs it.
     */
    private val callback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            // Only the hidden state triggers dismiss; dragging, settling, collapsed and expanded
            // states are ignored.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
    }
}
