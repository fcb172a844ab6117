package io.moj.mobile.android.motion.ui.onboarding.shared

/**
 * A paged onboarding flow, driven by the back and next buttons of OnboardingNavigationFragment.
 */
interface OnboardingNavigation {

    /** The number of pages the indicator shows. */
    val pageCount: Int

    fun navigateBack()

    fun navigateNext()
}
