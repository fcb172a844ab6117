/*
 * Shows the onboarding back and next buttons and a page indicator, and forwards taps to the host
 * activity, which must implement OnboardingNavigation or the cast throws. The host also drives
 * this fragment by calling onPageSelected, onBackEnabled and onNextEnabled. These may only be
 * called after onCreateView, because the views are lateinit.
 */
package io.moj.mobile.android.motion.ui.onboarding.shared

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.widget.CirclePageIndicator

class OnboardingNavigationFragment : Fragment(), View.OnClickListener {

    companion object {

        fun newInstance() = OnboardingNavigationFragment()

    }

    private lateinit var buttonBack: Button
    private lateinit var buttonNext: Button
    private lateinit var pageIndicator: CirclePageIndicator

    /**
     * Cast again on each access, so it also throws if the fragment is detached and activity is
     * null.
     */
    private val onboardingNavigation: OnboardingNavigation
        get() = activity as OnboardingNavigation

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_onboarding_navigation, container, false)
        buttonBack = view.findViewById(R.id.back)
        buttonBack.setOnClickListener(this)
        buttonNext = view.findViewById(R.id.next)
        buttonNext.setOnClickListener(this)
        pageIndicator = view.findViewById(R.id.page_indicator)
        // The page count is read once when the view is created. Later changes in the host are not
        // reflected.
        pageIndicator.pageCountDefault = onboardingNavigation.pageCount
        return view
    }

    override fun onClick(view: View) {
        // Compared by reference against the stored buttons, so taps on other views are ignored.
        when (view) {
            buttonBack -> onboardingNavigation.navigateBack()
            buttonNext -> onboardingNavigation.navigateNext()
        }
    }

    fun onPageSelected(number: Int) {
        pageIndicator.onPageSelected(number)
    }

    fun onBackEnabled(isEnabled: Boolean) {
        buttonBack.isEnabled = isEnabled
    }

    fun onNextEnabled(isEnabled: Boolean) {
        buttonNext.isEnabled = isEnabled
    }

}
