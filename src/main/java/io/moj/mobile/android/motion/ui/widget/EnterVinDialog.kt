/*
 * Shows an alert for an asset that has no VIN, picking one of two dialogs from a boolean resource
 * that is read once when the object is built. When entering is enabled, an OK/Cancel dialog is
 * shown, and its positive button opens CarActivity for the given asset id. Otherwise a
 * message-only dialog with a single OK button is shown.
 */
package io.moj.mobile.android.motion.ui.widget

import android.content.Context
import android.content.DialogInterface

import androidx.fragment.app.FragmentManager

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.settings.cars.edit.CarActivity
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment
import io.moj.mobile.android.motion.util.extension.getBoolean

import java.lang.ref.WeakReference

class EnterVinDialog(val context: Context, val fragmentManager: FragmentManager) {

    private val TAG_DIALOG_NO_VIN = "TAG_DIALOG_NO_VIN"
    /**
     * Cached at construction, so show() branches on this stored value rather than reading the
     * resource on each call.
     */
    private val vinEnteringEnabled = context.getBoolean(R.bool.vin_entering_enabled)

    fun show(assetId: String) {
        if (vinEnteringEnabled) showVinEnteringAlert(assetId) else showVinEditingDisabledAlert()
    }

    fun showVinEditingDisabledAlert() {
        AlertDialogFragment.Builder(context)
                .title(R.string.repairpal_service_error_no_vin_title)
                .message(R.string.no_vin_message)
                .positiveButton(R.string.ok)
                .show(fragmentManager, AlertDialogFragment::class.java.simpleName)
    }

    /**
     * Uses its own fragment tag, separate from the message-only dialog, which is tagged with the
     * AlertDialogFragment class name.
     */
    private fun showVinEnteringAlert(assetId: String) {
        val dialog = AlertDialogFragment.newInstance(
                R.string.repairpal_service_error_no_vin_title,
                context.getString(R.string.repairpal_service_error_no_vin_message),
                context.getString(R.string.ok),
                null,
                context.getString(R.string.cancel),
                true
        )
        val onClick = NoVinDialogListener(context, assetId)
        dialog.setOnClickListener(onClick)
        dialog.show(fragmentManager, TAG_DIALOG_NO_VIN)
    }

    /**
     * Keeps the context only through a WeakReference, so a listener held by the dialog does not
     * keep the context alive; if the context has been collected, the click does nothing.
     */
    private class NoVinDialogListener(parent: Context, private val currentAssetId: String) : DialogInterface.OnClickListener {
        private val parentRef = WeakReference(parent)

        override fun onClick(dialog: DialogInterface, which: Int) {
            // Only the positive button acts; Cancel and any other button value fall through and do
            // nothing here.
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    parentRef.get()?.let {
                        it.startActivity(CarActivity.newIntent(it, currentAssetId))
                    }
                }
            }
        }
    }
}
