/*
 * Shows the newer intro page: the formatted intro message, plus a swipe-hint container whose
 * visibility comes from a boolean resource. Unlike the other pages in this package, it wires no
 * click listeners and does not call Preference.tutorialIsShown. TutorialPagesGeneratorImpl adds it
 * as the first page.
 */
package io.moj.mobile.android.motion.ui.onboarding.tutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.util.extension.getBoolean

class OnboardingTutorialPageNewIntroFragment : Fragment() {

    private lateinit var activity: OnboardingTutorialActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as OnboardingTutorialActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_onboarding_tutorial_new_page_intro, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()
    }

    private fun initViews() {
        // The same format string as the older intro page, filled with the company-name resource.
        requireView().findViewById<TextView>(R.id.messageTextView).text = getString(
            R.string.onboarding_tutorial_intro_message,
            getString(R.string.onboarding_tutorial_intro_company_name)
        )

        // Comparing with true sends both a false resource and a null context to INVISIBLE, which
        // hides the hint but keeps its space in the layout.
        requireView().findViewById<LinearLayout>(R.id.screenHintContainer).visibility =
            if (context?.getBoolean(R.bool.show_tutorial_swipe_hint) == true) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
    }

    companion object {
        fun newInstance(): OnboardingTutorialPageNewIntroFragment =
            OnboardingTutorialPageNewIntroFragment()
    }
}
