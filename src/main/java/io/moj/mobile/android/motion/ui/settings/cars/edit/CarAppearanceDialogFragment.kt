/*
 * Builds a single-choice list of every DecoratedVehicle.Model from the colour and style keys that
 * newInstance stores in the arguments, and sends the tapped style back through onResult. Once the
 * dialog shows, a pre-draw listener on its list puts each visible row's online icon, tinted with
 * the pin colour, beside the row's name before the row is drawn. Each row's tag records the model
 * it was last decorated for, so a recycled row gets a new icon only when its position maps to a
 * different model.
 */
package io.moj.mobile.android.motion.ui.settings.cars.edit

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.AssetColor
import io.moj.mobile.android.motion.data.model.DecoratedVehicle

/**
 * Picks the style (icon) of a car, each shown in the car's pin colour; the current one is checked.
 * The choice goes to the target fragment as RESULT_OK with the style's storage key under
 * [EXTRA_MODEL].
 */
class CarAppearanceDialogFragment : io.moj.mobile.android.motion.ui.shared.ResultDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val models = DecoratedVehicle.Model.values()
        val selected = DecoratedVehicle.Model.fromString(arguments?.getString(ARG_MODEL))
        // The pin colour is resolved once here, and every icon below is tinted with this value.
        val color = AssetColor.fromString(arguments?.getString(ARG_COLOR)).getColorValue(context)
        val names = models.map { getString(it.stringResId) }.toTypedArray()
        val dialog = AlertDialog.Builder(context)
            .setTitle(R.string.car_profile_car_style_title)
            .setSingleChoiceItems(names, models.indexOf(selected)) { d, which ->
                onResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_MODEL, models[which].storageKey))
                d.dismiss()
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
        // Each style's icon, tinted with the pin colour, next to its name.
        dialog.setOnShowListener {
            val list = dialog.listView ?: return@setOnShowListener
            list.viewTreeObserver.addOnPreDrawListener {
                for (i in 0 until list.childCount) {
                    val row = list.getChildAt(i) as? android.widget.TextView ?: continue
                    // A list's children are only its visible rows, so the model's position is
                    // firstVisiblePosition plus the child index. For example, when row 3 is the
                    // first one visible, child 0 is models[3].
                    val position = list.firstVisiblePosition + i
                    if (row.tag == models[position]) continue
                    row.tag = models[position]
                    // mutate keeps the tint from reaching other users of the same drawable
                    // resource.
                    ContextCompat.getDrawable(context, models[position].onlineIconId)?.mutate()?.let { icon ->
                        icon.setTint(color)
                        row.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null)
                    }
                }
                // Returning true lets the pending draw go ahead.
                true
            }
        }
        return dialog
    }

    companion object {
        val TAG: String = CarAppearanceDialogFragment::class.java.simpleName
        const val EXTRA_MODEL = "EXTRA_MODEL"
        private const val ARG_COLOR = "ARG_COLOR"
        private const val ARG_MODEL = "ARG_MODEL"

        fun newInstance(selectedColor: AssetColor, selectedModel: DecoratedVehicle.Model): CarAppearanceDialogFragment =
            CarAppearanceDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_COLOR, selectedColor.key)
                    putString(ARG_MODEL, selectedModel.storageKey)
                }
            }
    }
}
