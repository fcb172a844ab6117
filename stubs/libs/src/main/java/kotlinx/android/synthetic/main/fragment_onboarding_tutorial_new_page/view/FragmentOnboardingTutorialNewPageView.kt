// Stands in for the Kotlin Android Extensions' synthetic view accessors (kotlinx.android.synthetic),
// whose compiler plugin was retired from Kotlin: the accessors that OnboardingTutorialNewPageFragment uses
// on the views of layout fragment_onboarding_tutorial_new_page, each finding its view by id.
package kotlinx.android.synthetic.main.fragment_onboarding_tutorial_new_page.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import io.moj.mobile.android.motion.R

val View.imageView: ImageView
    get() = findViewById(R.id.imageView)

val View.messageTextView: TextView
    get() = findViewById(R.id.messageTextView)

val View.finishTextView: TextView
    get() = findViewById(R.id.finishTextView)

val View.headerTextView: TextView
    get() = findViewById(R.id.headerTextView)
