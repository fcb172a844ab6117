/*
 * Configures the shared terms screen to show the roadside assistance privacy policy. The companion
 * builds the arguments from the policy URL string and a caller-supplied subtitle. The overrides
 * pick the layout, title, subtitle and accept-button colour, and they turn off the default-enabled
 * accept button and the accept/decline pair.
 */
package io.moj.mobile.android.motion.ui.shared

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.annotation.StringRes

import io.moj.mobile.android.motion.R
import io.moj.mobile.module.utility.android.extension.resolveColorAttr

class RoadsideAssistancePrivacyPolicyFragment : TermsFragment() {

    override val acceptButtonColor: Int get() {
        // Falls back to white when the fragment has no context, so the getter never fails while
        // detached.
        return context?.resolveColorAttr(R.attr.primaryForegroundColor) ?: Color.WHITE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This runs after super.onViewCreated so that it acts on the view the base class has
        // already prepared.
        onToolbarSetup(view, true)
    }

    override val layoutResId get() = R.layout.fragment_allstate_tos_radio

    @get:StringRes
    override val subtitleResId get() = R.string.roadside_assistance_privacy_policy_subtitle

    @get:StringRes
    override val titleResId get() = R.string.roadside_tos_title

    override val isAcceptEnabledByDefault get() = false

    override fun showAcceptAndDecline() = false

    companion object {

        /**
         * Resolves the policy URL from resources and forwards it with the subtitle and a false
         * flag to TermsFragment.newArguments.
         */
        fun newArguments(context: Context, subtitle: String): Bundle {
            val url = context.getString(R.string.roadside_privacy_policy_url)
            return TermsFragment.newArguments(url, subtitle, false)
        }

        fun newInstance(context: Context, subtitle: String): RoadsideAssistancePrivacyPolicyFragment {
            val fragment = RoadsideAssistancePrivacyPolicyFragment()
            fragment.arguments = newArguments(context, subtitle)
            return fragment
        }
    }
}
