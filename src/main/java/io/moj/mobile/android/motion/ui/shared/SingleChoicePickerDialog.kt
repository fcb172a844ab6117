package io.moj.mobile.android.motion.ui.shared

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import io.moj.mobile.android.motion.util.extension.getDefaultString

/**
 * A list of texts to pick one from (a car's make, model or year). The current choice is checked;
 * a tap answers RESULT_OK with the picked text, which [getSelectionFromResult] reads.
 */
class SingleChoicePickerDialog : ResultDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val items = args.getStringArrayList(ARG_ITEMS) ?: arrayListOf()
        val checked = items.indexOf(args.getString(ARG_SELECTED))
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString(ARG_TITLE))
            .setSingleChoiceItems(items.toTypedArray(), checked) { dialog, which ->
                onResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_SELECTION, items[which]))
                dialog.dismiss()
            }
            .create()
    }

    /** The screen is named after the kind of item picked ("Make"). */
    override fun getScreenSuffix(): String? =
        arguments?.getInt(ARG_LABEL_RES)?.takeIf { it != 0 }?.let { context?.getDefaultString(it) }

    companion object {
        private const val ARG_TITLE = "ARG_TITLE"
        private const val ARG_ITEMS = "ARG_ITEMS"
        private const val ARG_SELECTED = "ARG_SELECTED"
        private const val ARG_LABEL_RES = "ARG_LABEL_RES"
        private const val EXTRA_SELECTION = "EXTRA_SELECTION"

        fun newInstance(title: String, items: List<String>, selectedItem: String?, @StringRes labelRes: Int) =
            SingleChoicePickerDialog().apply {
                arguments = Bundle().apply {
                    putString(ARG_TITLE, title)
                    putStringArrayList(ARG_ITEMS, ArrayList(items))
                    putString(ARG_SELECTED, selectedItem)
                    putInt(ARG_LABEL_RES, labelRes)
                }
            }

        /** The picked text, or null for a result without one. */
        fun getSelectionFromResult(data: Intent?): String? = data?.getStringExtra(EXTRA_SELECTION)
    }
}
