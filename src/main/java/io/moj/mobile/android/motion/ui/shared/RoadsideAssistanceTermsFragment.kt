/*
 * Configures the shared terms screen for the roadside assistance terms, and can ask for
 * confirmation before a decline. showAlertOnDecline opens an alert only when the arguments hold
 * both a title and a message resource id. This fragment is the alert's click listener, and it
 * passes every button except the negative one on to the base handler. The companion builds the
 * arguments from the terms URL, the subtitle and the optional dialog ids.
 */
package io.moj.mobile.android.motion.ui.shared

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle

import androidx.annotation.StringRes

import io.moj.mobile.android.motion.R

class RoadsideAssistanceTermsFragment : TermsFragment() {

    override val layoutResId get() = R.layout.fragment_terms_of_service

    @get:StringRes
    override val subtitleResId get() = R.string.roadside_tos_subtitle

    override fun showAlertOnDecline(): Boolean {
        // A missing key makes Bundle.getInt return 0, and 0 means "no dialog". For example, title
        // set but message 0 returns false and no alert is shown.
        val titleRes = arguments?.getInt("ARG_DECLINE_DIALOG_TITLE")
            ?: 0
        val messageRes = arguments?.getInt("ARG_DECLINE_DIALOG_MESSAGE")
            ?: 0
        if (titleRes != 0 && messageRes != 0) {
            // The fragment must be attached here, because both context!! and fragmentManager!!
            // throw otherwise.
            val context = context!!
            val alertDialog = AlertDialogFragment.Builder(context).title(titleRes).message(context.getString(messageRes)).positiveButton(
                R.string.tos_decline
            ).negativeButton(R.string.cancel).build()

            alertDialog.setOnClickListener(this)
            alertDialog.show(fragmentManager!!, alertDialog.javaClass.simpleName)

            // true reports to the base class that an alert is now handling the decline.
            return true
        }
        return false
    }

    override fun showAlertOnAccept(): Boolean {
        return false
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        // The negative button is Cancel, so it just closes the alert. Any other button, including
        // the positive decline button, is forwarded to TermsFragment.
        if (which != DialogInterface.BUTTON_NEGATIVE) {
            super.onClick(dialog, which)
        }
    }

    companion object {

        /**
         * The two dialog ids are nullable and are passed through unchanged, along with the terms
         * URL, subtitle and a false flag.
         */
        fun newArguments(context: Context, subtitle: String, @StringRes declineDialogTitle: Int?, @StringRes declineDialogMessage: Int?): Bundle {
            val url = context.getString(R.string.roadside_terms_url)
            return TermsFragment.newArguments(url,
                subtitle,
                false,
                declineDialogTitle,
                declineDialogMessage
            )
        }
    }
}
