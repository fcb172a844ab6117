/*
 * Builds a static information page about the Alexa skill. It inflates a layout and fills five text
 * views from format string resources. Two resource strings, the product name and the company name,
 * are put into the templates. Some templates get only the product name, and two get the company
 * and product names joined into one string. Only the setup steps text goes through HTML parsing,
 * so any markup in the other templates would appear as plain text.
 */
package io.moj.mobile.android.motion.ui.alexa

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.module.utility.android.os.HtmlUtils

class AlexaInfoFragment : BaseFragment() {
    val fragmentLayout: Int
        get() = R.layout.fragment_alexa_info

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        val view: View = inflater.inflate(fragmentLayout, container, false)
        // Variables for String Resources
        val productName: String = resources.getString(R.string.drive_product_name)
        val companyName: String = resources.getString(R.string.company_name)
        // Dialog Title String
        val dialogTitleTextView: TextView = view.findViewById(R.id.dialog_title_text)
        dialogTitleTextView.text = resources.getString(R.string.alexa_skills_info_dialog_title, productName)
        // Step String
        val productAndCompany: String = "$companyName $productName"
        val appSetupStepsTextView: TextView = view.findViewById(R.id.alexa_skills_app_steps_text_view)
        // Parsed as HTML so the formatting in the steps template is rendered rather than shown as
        // tags.
        appSetupStepsTextView.text = HtmlUtils.fromHtml(resources.getString(R.string.alexa_skills_info_app_setup_steps, productAndCompany))
        // Say String
        val sayTextView: TextView = view.findViewById(R.id.alexa_skills_say_text_view)
        sayTextView.text = resources.getString(R.string.alexa_skills_info_say_text, productAndCompany)
        // Alexa App Title String
        val appSetupTitleTextView: TextView = view.findViewById(R.id.alexa_skills_text_alexa_app)
        appSetupTitleTextView.text = resources.getString(R.string.alexa_skills_info_app_setup_title, productName)
        // Enable Description String
        val firstTextView: TextView = view.findViewById(R.id.alexa_skills_text_view_enable)
        firstTextView.text = resources.getString(R.string.alexa_skills_info_first_text, productName)
        return view
    }

    companion object {
        fun newInstance(): AlexaInfoFragment {
            return AlexaInfoFragment()
        }
    }
}
