/*
 * Builds the onboarding tutorial Intent by loading a class named in resources and letting it
 * create the Intent.
 */
package io.moj.mobile.android.motion.ui.featureNavigation

import android.content.Context
import android.content.Intent
import io.moj.mobile.android.motion.R

class OnboardingTutorialActivityFeatureNavigator(private val context: Context) : FeatureNavigator {

    /**
     * An empty resource string becomes null, which makes newIntent() return null without any
     * reflection.
     */
    override val entryPointClassName: String? = context
        .getString(R.string.onboarding_tutorial_entry_point_class_name)
        .takeIf { it.isNotEmpty() }

    fun newIntent(): Intent? = with(entryPointClassName) {
        return this?.let {
            // Uses the no-argument constructor; a loaded class that isn't an
            // OnboardingTutorialActivityFeatureNavigatorImpl yields null.
            Class
                .forName(it)
                .newInstance()
                .let { it as? OnboardingTutorialActivityFeatureNavigatorImpl }
            ?.newIntent(context)
        }
    }
}
