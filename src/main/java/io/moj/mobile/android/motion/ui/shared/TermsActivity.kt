package io.moj.mobile.android.motion.ui.shared

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import io.moj.mobile.android.motion.R

/**
 * Shows a terms page for the user to accept or decline: the marketing (privacy) terms, or the
 * roadside assistance terms or privacy policy. Its terms fragment calls [onTermsAccepted] or
 * [onTermsDeclined]; the caller gets RESULT_OK or RESULT_CANCELED, with an (empty) data intent.
 *
 * The fragments are created from their class names with TermsFragment's argument keys, so this
 * screen does not depend on the fragments' classes.
 */
class TermsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        if (savedInstanceState == null) {
            val className = intent.getStringExtra(EXTRA_FRAGMENT) ?: return finish()
            val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, className)
            fragment.arguments = intent.getBundleExtra(EXTRA_ARGUMENTS)
            supportFragmentManager.beginTransaction()
                .replace(R.id.container_content, fragment, className)
                .commit()
        }
    }

    fun onTermsAccepted() {
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    fun onTermsDeclined() {
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }

    companion object {
        private const val EXTRA_FRAGMENT = "EXTRA_FRAGMENT"
        private const val EXTRA_ARGUMENTS = "EXTRA_ARGUMENTS"

        // TermsFragment's argument keys
        private const val ARG_URL = "ARG_URL"
        private const val ARG_SUBTITLE = "ARG_SUBTITLE"
        private const val ARG_TOS_ACCEPTED = "ARG_TOS_ACCEPTED"
        private const val ARG_DECLINE_DIALOG_TITLE = "ARG_DECLINE_DIALOG_TITLE"
        private const val ARG_DECLINE_DIALOG_MESSAGE = "ARG_DECLINE_DIALOG_MESSAGE"

        private const val GENERIC_TERMS = "io.moj.mobile.android.motion.ui.shared.GenericTermsFragment"
        private const val ROADSIDE_TERMS = "io.moj.mobile.android.motion.ui.shared.RoadsideAssistanceTermsFragment"
        private const val ROADSIDE_PRIVACY = "io.moj.mobile.android.motion.ui.shared.RoadsideAssistancePrivacyPolicyFragment"

        /**
         * The marketing terms; when [accepted] already, accept is enabled from the start (and
         * declining withdraws the consent).
         */
        fun newIntentForPrivacyTerms(context: Context?, accepted: Boolean?): Intent =
            newIntent(context, GENERIC_TERMS, Bundle().apply {
                putString(ARG_URL, context?.getString(R.string.home_forced_terms_acceptance_url))
                putString(ARG_SUBTITLE, context?.getString(R.string.tos_marketing_opt_in))
                putBoolean(ARG_TOS_ACCEPTED, accepted == true)
            })

        /** The terms of service of a new account, to accept before signing up. */
        fun newIntentForSignUpTerms(context: Context?): Intent =
            newIntent(context, GENERIC_TERMS, Bundle().apply {
                putString(ARG_URL, context?.getString(R.string.sign_up_terms_url))
                putString(ARG_SUBTITLE, context?.getString(R.string.sign_up_legal_check_tos_linked))
                putBoolean(ARG_TOS_ACCEPTED, false)
            })

        /** The data collection and use policy, to accept before signing up. */
        fun newIntentForDataCollectionAndUse(context: Context?): Intent =
            newIntent(context, GENERIC_TERMS, Bundle().apply {
                putString(ARG_URL, context?.getString(R.string.sign_up_dcu_url))
                putString(ARG_SUBTITLE, context?.getString(R.string.sign_up_legal_check_dcu_hyperlink))
                putBoolean(ARG_TOS_ACCEPTED, false)
            })

        /** The roadside assistance terms; declining asks for confirmation first. */
        fun newTermsIntentForRoadsideAssistance(context: Context?): Intent =
            newIntent(context, ROADSIDE_TERMS, Bundle().apply {
                putString(ARG_URL, context?.getString(R.string.roadside_terms_url))
                putString(ARG_SUBTITLE, context?.getString(R.string.roadside_tos_subtitle))
                putBoolean(ARG_TOS_ACCEPTED, false)
                putInt(ARG_DECLINE_DIALOG_TITLE, R.string.tos_decline_dialog_title)
                putInt(ARG_DECLINE_DIALOG_MESSAGE, R.string.tos_decline_dialog_message)
            })

        /** The roadside assistance privacy policy, to read. */
        fun newPrivacyPolicyIntentForRoadsideAssistance(context: Context?): Intent =
            newIntent(context, ROADSIDE_PRIVACY, Bundle().apply {
                putString(ARG_URL, context?.getString(R.string.roadside_privacy_policy_url))
                putString(ARG_SUBTITLE, context?.getString(R.string.roadside_assistance_privacy_policy_subtitle))
                putBoolean(ARG_TOS_ACCEPTED, false)
            })

        private fun newIntent(context: Context?, fragmentClassName: String, arguments: Bundle): Intent {
            val intent = if (context != null) Intent(context, TermsActivity::class.java) else Intent()
            return intent.putExtra(EXTRA_FRAGMENT, fragmentClassName).putExtra(EXTRA_ARGUMENTS, arguments)
        }
    }
}
