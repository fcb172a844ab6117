/*
 * Builds the help text from two HTML string resources and turns one phrase in each into a
 * clickable link. NoUnderlineURLSpan.link adds the link span into a mutable copy of each
 * paragraph. Each click hands UrlUtils a URL resource, a title resource and an analytics event. A
 * null result from either link call is turned into an IllegalStateException that is caught and
 * logged, so the view is still returned.
 */
package io.moj.mobile.android.motion.ui.home.misc

import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.moj.java.sdk.logging.Log
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.shared.NoUnderlineURLSpan
import io.moj.mobile.android.motion.util.UrlUtils

class InfoFragment : BaseFragment() {

    companion object {

        private val TAG = InfoFragment::class.java.simpleName

        fun newInstance(): InfoFragment {
            return InfoFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_settings_info, container, false)

        val txtInfo1 = view.findViewById<TextView>(R.id.txt_info1)
        // Html.fromHtml parses the resource markup into styled text, and newSpannable wraps it in
        // a mutable copy that the link span can be added to.
        val builder1 = Spannable.Factory.getInstance().newSpannable(Html.fromHtml(getString(R.string.settings_information_body1)))

        val txtInfo2 = view.findViewById<TextView>(R.id.txt_info2)
        val builder2 = Spannable.Factory.getInstance().newSpannable(Html.fromHtml(getString(R.string.settings_information_body2)))

        try {
            val link1Text = getString(R.string.settings_information_link1)

            // context!! requires the fragment to still be attached when the click arrives.
            val first = NoUnderlineURLSpan.link(builder1, link1Text, false, View.OnClickListener {

                // open the info and FAQ page
                UrlUtils.launch(context!!, R.string.info_url1, R.string.settings_about_info_and_faq,
                        Event.ABOUT_INFO_AND_FAQ_BACK_TAPPED)
            })

            val link2Text = getString(R.string.settings_information_link2)
            val second = NoUnderlineURLSpan.link(builder2, link2Text, false, View.OnClickListener {

                // open the business customers page
                UrlUtils.launch(context!!, R.string.info_url2, R.string.settings_about_business_customers,
                        Event.ABOUT_BUSINESS_CUSTOMERS_BACK_TAPPED)
            })

            // Both paragraphs are assigned before the null checks, so they display even when a
            // phrase could not be linked.
            txtInfo1.text = builder1
            // LinkMovementMethod routes touches on the text to its clickable spans; without it the
            // links would render but not respond.
            txtInfo1.movementMethod = LinkMovementMethod.getInstance()

            txtInfo2.text = builder2
            txtInfo2.movementMethod = LinkMovementMethod.getInstance()

            // A null from link counts as a failed link. The throw only jumps to the log in the
            // catch below, so the rest of the screen is unaffected.
            if (first == null) {
                throw IllegalStateException("Could not link '" + link1Text + "'")
            }
            if (second == null) {
                throw IllegalStateException("Could not link '" + link2Text + "'")
            }
        } catch (e: IllegalStateException) {
            Log.e(TAG, "Could not link legal footer - this is likely due to a missing translation", e)
        }


        return view
    }
}
