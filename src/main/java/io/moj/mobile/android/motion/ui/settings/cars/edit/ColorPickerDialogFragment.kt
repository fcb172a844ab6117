/*
 * Lists the pin colours through ColorPickerAdapter, marks the colour key that newInstance stores
 * in the arguments as the selected one, and returns the tapped colour through onResult.
 */
package io.moj.mobile.android.motion.ui.settings.cars.edit

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.AssetColor
import io.moj.mobile.android.motion.ui.shared.ResultDialogFragment

/**
 * Picks the colour of a car's map pin (the current one is checked). The choice goes to the target
 * fragment as RESULT_OK with the colour's key under "EXTRA_COLOR".
 */
class ColorPickerDialogFragment : ResultDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val adapter = ColorPickerAdapter(requireContext())
        // The current colour is handed to the adapter before the dialog is built from it.
        adapter.setSelectedColor(AssetColor.fromString(arguments?.getString(ARG_COLOR)))
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.car_profile_pin_color_title)
            .setAdapter(adapter) { dialog, which ->
                onResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_COLOR, adapter.getItem(which).key))
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    companion object {
        val TAG: String = ColorPickerDialogFragment::class.java.simpleName
        const val EXTRA_COLOR = "EXTRA_COLOR"
        private const val ARG_COLOR = "ARG_COLOR"

        fun newInstance(selectedColor: AssetColor): ColorPickerDialogFragment = ColorPickerDialogFragment().apply {
            arguments = Bundle().apply { putString(ARG_COLOR, selectedColor.key) }
        }
    }
}
