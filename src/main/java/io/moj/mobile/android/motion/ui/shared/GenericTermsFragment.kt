/*
 * A terms screen that asks for no confirmation on accept and shows a one-button dialog on decline.
 * The dialog's title and message come from argument keys when those are present, otherwise from
 * default terms-of-service strings.
 */
package io.moj.mobile.android.motion.ui.shared

import android.os.Bundle
import io.moj.mobile.android.motion.R

class GenericTermsFragment : TermsFragment() {

    companion object {
        fun newInstance(url: String, subtitle: String): GenericTermsFragment {
            return GenericTermsFragment().apply {
                arguments = newArguments(url, subtitle)
            }
        }

        fun newArguments(url: String, subtitle: String): Bundle {
            return TermsFragment.newArguments(url, subtitle)
        }

        /**
         * Takes optional resource ids for the decline dialog and always passes false for the base
         * class's third argument.
         */
        fun newArguments(url: String, subtitle: String, declineDialogTitleResId: Int?, declineDialogMessageResId: Int?): Bundle {
            return TermsFragment.newArguments(url, subtitle, false, declineDialogTitleResId, declineDialogMessageResId)
        }
    }

    override fun showAlertOnAccept(): Boolean {
        return false
    }

    /**
     * Each argument key is used only when it is present, so a caller can override the title, the
     * message, both or neither. Returning true tells the caller that a dialog has been shown.
     */
    override fun showAlertOnDecline(): Boolean {
        val arguments = arguments
        var declineDialogTitleResId = R.string.tos_decline_dialog_title
        var declineDialogMessageResId = R.string.tos_decline_dialog_message
        if (arguments != null) {
            if (arguments.containsKey("ARG_DECLINE_DIALOG_TITLE")) {
                declineDialogTitleResId = arguments.getInt("ARG_DECLINE_DIALOG_TITLE")
            }

            if (arguments.containsKey("ARG_DECLINE_DIALOG_MESSAGE")) {
                declineDialogMessageResId = arguments.getInt("ARG_DECLINE_DIALOG_MESSAGE")
            }
        }

        AlertDialogFragment.Builder(requireContext())
            .title(declineDialogTitleResId)
            .message(requireContext().getString(declineDialogMessageResId))
            .positiveButton(R.string.ok)
            .build().apply {
                // The fragment itself receives the dialog's button clicks.
                setOnClickListener(this@GenericTermsFragment)
                // Shown through this terms fragment's manager: the new dialog has none of its own yet.
                show(this@GenericTermsFragment.fragmentManager!!, javaClass.simpleName)
            }
        return true
    }
}
