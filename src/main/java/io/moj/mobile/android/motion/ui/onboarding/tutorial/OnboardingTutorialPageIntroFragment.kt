/*
 * Shows the fixed intro page of the tutorial: a set logo, a message built from two string
 * resources, and a skip label that finishes the host activity. It takes no arguments. The host is
 * cast to OnboardingTutorialActivity in onCreate, so the fragment must be attached only there.
 * Preference.tutorialIsShown runs each time the view is created, before the views are filled.
 */
package io.moj.mobile.android.motion.ui.onboarding.tutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.preferences.Preference

class OnboardingTutorialPageIntroFragment : Fragment() {

    private lateinit var activity: OnboardingTutorialActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as OnboardingTutorialActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_onboarding_tutorial_page_intro, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Preference.tutorialIsShown(requireContext())
        initView()
    }

    private fun initView() {
        requireView().findViewById<ImageView>(R.id.logoImageView)
            .setImageResource(R.drawable.logo_onboarding_tutorial)

        // The intro message is a format string, and its placeholder takes the company-name string
        // resource.
        requireView().findViewById<TextView>(R.id.messageTextView).text =
            getString(
                R.string.onboarding_tutorial_intro_message,
                getString(R.string.onboarding_tutorial_intro_company_name)
            )

        requireView().findViewById<TextView>(R.id.skipTextView).setOnClickListener { finishTutorial() }
    }

    /**
     * Finishing the host activity ends the whole tutorial, not just this page.
     */
    private fun finishTutorial() {
        activity.finish()
    }

    companion object {
        fun newInstance(): OnboardingTutorialPageIntroFragment {
            return OnboardingTutorialPageIntroFragment()
        }
    }
}
