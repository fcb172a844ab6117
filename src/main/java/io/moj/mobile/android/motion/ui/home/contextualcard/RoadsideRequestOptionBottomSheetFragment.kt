/*
 * Bottom sheet that offers to call roadside service, to call the provider when a number was passed
 * in, or to cancel. onCreateDialog creates the CallAllstateHelper, inflates and wires the buttons,
 * and hooks a callback so hiding the sheet dismisses it. Calls go through the helper, and the
 * phone-permission result is forwarded to it before the sheet closes. Cancel reports RESULT_OK to
 * the target fragment.
 */
package io.moj.mobile.android.motion.ui.home.contextualcard

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.CallAllstateHelper
import io.moj.mobile.module.utility.android.extension.string

class RoadsideRequestOptionBottomSheetFragment : BottomSheetDialogFragment(), View.OnClickListener {

    companion object {
        private const val ARG_PHONE_NUMBER = "ARG_PHONE_NUMBER"
        private const val ARG_PROVIDER_NAME = "ARG_PROVIDER_NAME"
        val TAG: String = RoadsideRequestOptionBottomSheetFragment::class.java.simpleName
        fun newInstance(phoneNumber: String?, providerName: String) =
            RoadsideRequestOptionBottomSheetFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PHONE_NUMBER, phoneNumber)
                    putString(ARG_PROVIDER_NAME, providerName)
                }
            }
    }

    /**
     * Lazy, so the bundle is read on first use in onCreateDialog, after newInstance has set the
     * arguments.
     */
    private val providerPhoneNumber by lazy { arguments.string(ARG_PHONE_NUMBER) }
    private val providerName by lazy { arguments.string(ARG_PROVIDER_NAME) }

    /**
     * Assigned only in onCreateDialog; onClick and the permission callback depend on it having run
     * first.
     */
    lateinit var helper: CallAllstateHelper

    /**
     * Dismissing on STATE_HIDDEN closes the dialog when the user swipes the sheet away, instead of
     * leaving an empty dialog behind.
     */
    private val callback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }
    }

    private lateinit var root: View

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        helper = CallAllstateHelper(this)
        root = View.inflate(context, R.layout.fragment_roadside_request_option_bottom_sheet, null)
        dialog.setContentView(root)

        root.findViewById<View>(R.id.btn_call_allstate).setOnClickListener(this)
        // Without a number the provider button stays hidden and gets no listener, so
        // tryCallingNumber is never reached with an empty number.
        if (providerPhoneNumber.isNullOrEmpty()) {
            root.findViewById<View>(R.id.btn_call_provider).visibility = View.GONE
        } else {
            root.findViewById<View>(R.id.btn_call_provider).setOnClickListener(this)
            root.findViewById<View>(R.id.btn_call_provider).visibility = View.VISIBLE
            root.findViewById<TextView>(R.id.tv_provider_call_title).text = providerName
        }
        root.findViewById<View>(R.id.btn_cancel).setOnClickListener(this)

        // Must follow setContentView: the parent is the sheet container whose CoordinatorLayout
        // params carry the behavior, and the casts throw if that is not the case.
        val parent = root.parent as View
        val params = parent.layoutParams as CoordinatorLayout.LayoutParams
        val behavior = params.behavior
        if (behavior is BottomSheetBehavior<*>) {
            behavior.setBottomSheetCallback(callback)
        }
        return dialog
    }

    override fun onClick(v: View?) {
        // A null view throws here.
        when (v!!.id) {
            R.id.btn_call_allstate -> helper.tryCallingAllstate()
            R.id.btn_call_provider -> helper.tryCallingNumber(providerPhoneNumber)
            R.id.btn_cancel -> {
                // Cancel reports RESULT_OK with an empty Intent; with no target fragment only the
                // dismiss happens.
                targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
                dismiss()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // call phone permission request
            CallAllstateHelper.REQUEST_CODE_REQUEST_PERMISSIONS -> {
                // The helper is given only the request code; the sheet is closed after it handles
                // the result, whether permission was granted or not.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
                helper.onRequestPermissionsResult(requestCode)
                dismiss()
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
