/*
 * Shows the roadside tutorial page. Its header is a format string filled with the full app name,
 * with a separate resource string passed as the part to render bold. The header and the view
 * ordering are set up in onCreateView on the freshly inflated view. The skip listener is wired
 * later in onViewCreated through requireView, and it finishes the host, which onCreate casts to
 * OnboardingTutorialActivity.
 */
package io.moj.mobile.android.motion.ui.onboarding.tutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.module.utility.android.view.makeSectionOfTextBold

class OnboardingTutorialPageRoadsideFragment : Fragment() {

    private lateinit var activity: OnboardingTutorialActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as OnboardingTutorialActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =
            inflater.inflate(
                R.layout.fragment_onboarding_tutorial_page_roadside,
                container,
                false
            )

        // The full app name fills the header's placeholder, and headerBold names the part of that
        // text that makeSectionOfTextBold should embolden.
        val header = getString(R.string.onboarding_tutorial_roadside_header, getString(R.string.app_name_full))
        val headerBold = getString(R.string.onboarding_tutorial_roadside_header_bold)
        view.findViewById<TextView>(R.id.txt_header).text = header.makeSectionOfTextBold(headerBold)

        // move skip button to front of Z axis
        view.findViewById<TextView>(R.id.skipTextView).bringToFront()

        // The returned view becomes what requireView gives back in initView, so the header set
        // here is already in place there.
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Called on every view creation, before the skip listener is attached.
        Preference.tutorialIsShown(requireContext())
        initView()
    }

    private fun initView() {

        requireView().findViewById<TextView>(R.id.skipTextView).setOnClickListener { finishTutorial() }
    }

    /**
     * Finishing the host activity leaves the tutorial from any page.
     */
    private fun finishTutorial() {
        activity.finish()
    }

    companion object {
        fun newInstance(): OnboardingTutorialPageRoadsideFragment {
            return OnboardingTutorialPageRoadsideFragment()
        }
    }
}
