/*
 * Shows the help and feedback settings screen as a vertical list whose rows report their clicks
 * back to this fragment. A feedback click is handed to the hosting activity. A contact-care click
 * builds a support helper from this fragment and contacts support only when that helper reports
 * that it can.
 */
package io.moj.mobile.android.motion.ui.settings.helpAndFeedback

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.settings.SettingsFragment
import io.moj.mobile.android.motion.util.CustomerSupportUtils

class HelpAndFeedbackFragment : SettingsFragment(),
        HelpAndFeedbackAdapter.ClickListener,
        CustomerSupportUtils.Supportable {

    override val titleResId get() = R.string.help_and_feedback_title

    /**
     * The support helper created in onContactCareClick gets this fragment as its host fragment
     * through this method.
     */
    override fun getContactSupportFragment(): Fragment = this

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_help_feedback, container, false)
        val rvHelpFeedback: RecyclerView = rootView.findViewById(R.id.help_feedback_list)
        rvHelpFeedback.layoutManager = LinearLayoutManager(context)
        rvHelpFeedback.adapter = HelpAndFeedbackAdapter(this)

        return rootView
    }


    /**
     * The hosting activity must implement FeedbackNavigation, because the unchecked cast throws
     * otherwise.
     */
    override fun onFeedbackClick() {
        (activity as FeedbackNavigation).onFeedbackSelected()
    }

    override fun onContactCareClick() {
        CustomerSupportUtils.CustomerSupportFactory.create(this).apply {
            if (canContact()) {
                contactSupport()
            }
        }
    }

}
