/*
 * Shows an alert dialog for editing a VIN and returns the checked value through the
 * ResultDialogFragment result path. onCreateDialog fills the field from the EXTRA_VIN argument and
 * wires up the photo button. onShow then takes over the positive button so that a failed check
 * keeps the dialog open. Both buttons lead into deliverResult, which validates, tracks an event,
 * and either returns an Intent carrying EXTRA_VIN or sets an error on the field. The photo button
 * starts VinScanActivity, and onActivityResult writes the scanned VIN back into the field.
 */
package io.moj.mobile.android.motion.ui.settings.cars.edit

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View

import androidx.appcompat.app.AlertDialog

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.shared.ResultDialogFragment
import io.moj.mobile.android.motion.ui.widget.StickyTextInputLayout
import io.moj.mobile.module.utility.android.view.ViewUtils

/**
 * [ResultDialogFragment] that uses [StickyTextInputLayout] to edit a VIN.
 */
class VinEditDialogFragment : ResultDialogFragment(), DialogInterface.OnClickListener,
    DialogInterface.OnShowListener, View.OnClickListener {

    private var vin: String? = null
    private var vinEditText: StickyTextInputLayout? = null
    private var vinTakePhotoButton: View? = null

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.fragment_vin_edit, null, false)

        // Null if no arguments were set; newInstance always sets one.
        vin = arguments?.getString(EXTRA_VIN)

        vinEditText = view.findViewById(R.id.edit_vin)
        vinEditText!!.run {
            setText(vin)
            // The capital-letters input type matches the uppercase-only rule in validateVin.
            setInputType(INPUT_TYPE_VIN)
        }
        vinTakePhotoButton = view.findViewById(R.id.img_take_vin_photo)
        vinTakePhotoButton!!.setOnClickListener(this)

        val dialogBuilder = AlertDialog.Builder(context!!)
            .setView(view)
            .setPositiveButton(R.string.ok, this)
            .setNegativeButton(R.string.cancel, this)
        return dialogBuilder.create().apply {
            setOnShowListener(this@VinEditDialogFragment)
        }
    }

    /**
     * Setting the positive button's listener after the dialog is shown replaces AlertDialog's
     * automatic dismiss. An invalid VIN therefore leaves the dialog open, and the tap arrives in
     * onClick(View), in its else branch.
     */
    override fun onShow(dialog: DialogInterface) {
        vinEditText!!.run {
            val editText = editText!!
            // Puts the cursor after any text that was already filled in.
            editText.setSelection(editText.text.length)
            ViewUtils.showSoftKeyboard(editText)
        }

        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this)
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        deliverResult(which)
    }

    /**
     * Only the positive and negative values do anything; any other value is ignored. A positive
     * press dismisses the dialog only when validation passes.
     */
    private fun deliverResult(which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            val vin = vinEditText!!.text.toString()
            val errorMessage = validateVin(vin)
            if (errorMessage == null) {
                trackEvent(Event.HOME_SCREEN_EDIT_CAR_DEVICE_VIN_SAVE_TAPPED)
                val result = Intent().apply {
                    putExtra(EXTRA_VIN, vin)
                }
                onResult(which, result)
                dismiss()
            } else {
                trackEvent(Event.HOME_SCREEN_EDIT_CAR_DEVICE_VIN_ERROR_VIN_INVALID)
                vinEditText!!.error = errorMessage
            }
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            trackEvent(Event.HOME_SCREEN_EDIT_CAR_DEVICE_VIN_BACK_TAPPED)
            dismiss()
        }
    }

    /**
     * Returns null when the VIN is acceptable, otherwise the message to show. Characters are
     * checked before length: "abc" reports invalid characters, "ABC123" reports a length error,
     * and an empty string passes the character check but fails the length check.
     */
    private fun validateVin(vin: String?): String? {
        return when {
            vin == null -> null
            !vin.matches("[0-9A-Z]*".toRegex()) -> getString(R.string.car_profile_vin_invalid_characters)
            !vin.matches(".{17}".toRegex()) -> getString(R.string.car_profile_vin_error_length)
            else -> null
        }
    }

    /**
     * Only a RESULT_OK scan changes the field. A cancelled scan leaves the typed text as it was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_SCAN_VIN
            && resultCode == Activity.RESULT_OK
        ) {
            vin = VinScanActivity.getScanVinResult(data)
            vinEditText?.run {
                setText(vin)
                editText?.run {
                    setSelection(text.length)
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Receives both the photo button and, after onShow, the dialog's positive button. Any view
     * other than the photo button counts as a positive press.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.img_take_vin_photo -> {
                trackEvent(Event.HOME_SCREEN_EDIT_CAR_DEVICE_VIN_SCAN_VIN_TAPPED)
                startActivityForResult(VinScanActivity.newIntent(context!!),
                    REQUEST_CODE_SCAN_VIN)
            }
            else -> deliverResult(DialogInterface.BUTTON_POSITIVE)
        }
    }

    companion object {
        val TAG = VinEditDialogFragment::class.java.simpleName

        private const val INPUT_TYPE_VIN = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        private const val EXTRA_VIN = "EXTRA_VIN"
        /**
         * Matched in onActivityResult to recognise the scan result.
         */
        private const val REQUEST_CODE_SCAN_VIN = 5

        fun newInstance(vin: String): VinEditDialogFragment {
            return VinEditDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(EXTRA_VIN, vin)
                }
            }
        }

        /**
         * Reads the VIN from the Intent passed to onResult; null when data is null or has no such
         * extra.
         */
        fun getResult(data: Intent?): String? {
            return data?.getStringExtra(EXTRA_VIN)
        }
    }

}
