/*
 * Renders one tutorial page from a logo, an image and a message passed as fragment arguments, and
 * closes the host tutorial activity when the finish or skip label is tapped. newInstance puts only
 * the non-null values into the argument bundle. onCreate casts the host to
 * OnboardingTutorialActivity and reads the arguments back, and initView applies them once the
 * layout exists. The finish label shows only when this exact instance is the last entry in the
 * activity's pages list.
 */
package io.moj.mobile.android.motion.ui.onboarding.tutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.preferences.Preference

class OnboardingTutorialPageFragment : Fragment() {

    /**
     * Assigned in onCreate by casting the host, so attaching this fragment to any other activity
     * throws ClassCastException there.
     */
    private lateinit var activity: OnboardingTutorialActivity

    private var pagePosition = -1
    private var imageRes: Int? = null
    private var logoRes: Int? = null
    private var message: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as OnboardingTutorialActivity
        // Fragment equality is identity, so this finds the position only if the pages list holds
        // this very instance; otherwise it yields -1.
        pagePosition = activity.pages.indexOf(this)

        // With no arguments bundle at all, the three fields keep their null defaults and initView
        // skips them.
        arguments?.let {
            logoRes = it.getInt(ARG_LOGO_RES)
            imageRes = it.getInt(ARG_IMAGE_RES)
            message = it.getString(ARG_MESSAGE)
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_onboarding_tutorial_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on every view creation, before the views are filled in.
        Preference.tutorialIsShown(requireContext())
        initView()
    }

    private fun initView() {
        logoRes?.let { requireView().findViewById<ImageView>(R.id.logoImageView).setImageResource(it) }
        imageRes?.let { requireView().findViewById<ImageView>(R.id.imageView).setImageResource(it) }
        message?.let { requireView().findViewById<TextView>(R.id.messageTextView).text = it }

        requireView()
            .findViewById<TextView>(R.id.finishTextView).apply {
                // Compared by identity with the last page. INVISIBLE keeps the label's layout
                // space on earlier pages, so their layout matches the last page's.
                visibility = if (activity.pages.last() == this@OnboardingTutorialPageFragment) View.VISIBLE else View.INVISIBLE
            }


        // Finish and skip share one path, which ends the whole tutorial rather than moving to
        // another page.
        requireView().findViewById<TextView>(R.id.finishTextView).setOnClickListener { finishTutorial() }
        requireView().findViewById<TextView>(R.id.skipTextView).setOnClickListener { finishTutorial() }
    }

    private fun finishTutorial() {
        activity.finish()
    }

    companion object {
        private const val ARG_LOGO_RES = "ARG_LOGO_RES"
        private const val ARG_IMAGE_RES = "ARG_IMAGE_RES"
        private const val ARG_MESSAGE = "ARG_MESSAGE"

        /**
         * A null argument writes no key, so the bundle holds only the values that were given.
         */
        fun newInstance(
            @DrawableRes logoRes: Int?,
            @DrawableRes imageRes: Int?,
            message: String?
        ): OnboardingTutorialPageFragment =
            OnboardingTutorialPageFragment().apply {
                Bundle().also {
                    logoRes?.let { res -> it.putInt(ARG_LOGO_RES, res) }
                    imageRes?.let { res -> it.putInt(ARG_IMAGE_RES, res) }
                    message?.let { msg -> it.putString(ARG_MESSAGE, msg) }
                    arguments = it
                }
            }
    }
}
