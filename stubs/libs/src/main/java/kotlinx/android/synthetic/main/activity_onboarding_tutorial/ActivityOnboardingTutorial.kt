// Stands in for the Kotlin Android Extensions' synthetic view accessors (kotlinx.android.synthetic),
// whose compiler plugin was retired from Kotlin: the accessors that OnboardingTutorialActivity uses
// on layout activity_onboarding_tutorial, each finding its view by id.
package kotlinx.android.synthetic.main.activity_onboarding_tutorial

import android.app.Activity
import androidx.viewpager.widget.ViewPager
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.widget.CirclePageIndicator

val Activity.viewPager: ViewPager
    get() = findViewById(R.id.viewPager)

val Activity.pageIndicator: CirclePageIndicator
    get() = findViewById(R.id.pageIndicator)
