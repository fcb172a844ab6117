/*
 * Shows every MeasurementUnit as a single-choice list and passes the tapped one to the listener.
 * newInstance stores the current unit's key in the arguments, and onCreateDialog reads it back
 * through MeasurementUnit.fromKey to find the checked row. setListener has to be called again
 * after each creation of the fragment, because a tap with no listener only closes the dialog.
 */
package io.moj.mobile.android.motion.ui.settings.account

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.MeasurementUnit
import io.moj.mobile.android.motion.ui.shared.BaseDialogFragment

/**
 * Picks the unit system values are shown in; the current one is checked. The choice goes to the
 * listener, which is not kept across a re-creation of the dialog.
 */
class UnitSelectorDialogFragment : BaseDialogFragment() {

    interface OnUnitSelectListener {
        fun onUnitSelected(unit: MeasurementUnit)
    }

    private var listener: OnUnitSelectListener? = null

    fun setListener(listener: OnUnitSelectListener?) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val units = MeasurementUnit.values()
        // The position of this value in units is the checked row; if it is not among them, indexOf
        // gives -1 and no row is checked.
        val selected = MeasurementUnit.fromKey(arguments?.getString(ARG_UNIT))
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.settings_general_unit)
            .setSingleChoiceItems(units.map { getString(it.resId) }.toTypedArray(), units.indexOf(selected)) { dialog, which ->
                listener?.onUnitSelected(units[which])
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    companion object {
        val TAG: String = UnitSelectorDialogFragment::class.java.simpleName
        private const val ARG_UNIT = "ARG_UNIT"

        fun newInstance(unit: MeasurementUnit): UnitSelectorDialogFragment = UnitSelectorDialogFragment().apply {
            arguments = Bundle().apply { putString(ARG_UNIT, unit.key) }
        }
    }
}
