/*
 * Fills the delete-account layout with the prompt title and body, each formatted with the app's
 * settings name, and turns its button into a continue button. The tap goes to the settings
 * activity's onConfirmDeleteAccountSelected; this fragment sends no request itself.
 */
package io.moj.mobile.android.motion.ui.settings.deleteAccount

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.settings.SettingsFragment

/**
 * The first step of deleting the account (and of withdrawing consent, which is the same): what
 * goes with it. Going on leads to the final confirmation.
 */
class DeleteAccountPromptFragment : SettingsFragment() {

    override val titleResId: Int
        get() = R.string.delete_account_title

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // This is the same layout as the final step; only the texts and the button's action
        // differ.
        val view = inflater.inflate(R.layout.fragment_delete_account, container, false)
        val appName = getString(R.string.app_name_settings)
        view.findViewById<TextView>(R.id.txt_title).text = getString(R.string.delete_account_prompt_title, appName)
        view.findViewById<TextView>(R.id.txt_body).text = getString(R.string.delete_account_prompt_body, appName)
        view.findViewById<Button>(R.id.btn_delete_account).apply {
            setText(R.string.delete_account_continue)
            setOnClickListener { settingsActivity.onConfirmDeleteAccountSelected() }
        }
        return view
    }

    companion object {
        fun newInstance(): DeleteAccountPromptFragment = DeleteAccountPromptFragment()
    }
}
