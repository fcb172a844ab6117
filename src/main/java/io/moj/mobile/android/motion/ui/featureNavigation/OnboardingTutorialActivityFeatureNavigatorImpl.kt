package io.moj.mobile.android.motion.ui.featureNavigation

import android.content.Context
import android.content.Intent
import io.moj.mobile.android.motion.ui.onboarding.tutorial.OnboardingTutorialActivity

/**
 * The tutorial of this flavour (named by R.string.onboarding_tutorial_entry_point_class_name and
 * built with its no-argument constructor): OnboardingTutorialActivity.
 */
open class OnboardingTutorialActivityFeatureNavigatorImpl {

    open fun newIntent(context: Context): Intent = OnboardingTutorialActivity.newIntent(context)
}
