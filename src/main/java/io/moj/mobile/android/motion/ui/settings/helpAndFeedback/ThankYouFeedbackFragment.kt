/*
 * Displays a static thank-you screen after feedback, reusing the settings title mechanism with the
 * feedback title string.
 */
package io.moj.mobile.android.motion.ui.settings.helpAndFeedback

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.settings.SettingsFragment

class ThankYouFeedbackFragment : SettingsFragment() {

    override val titleResId get() = R.string.help_and_feedback_feedback

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_thanks_for_feedback, container, false)
    }

    companion object {
        /**
         * Attaches an empty arguments bundle, so arguments is never null for instances built here.
         */
        fun newInstance(): ThankYouFeedbackFragment {
            val args = Bundle()

            val fragment = ThankYouFeedbackFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
