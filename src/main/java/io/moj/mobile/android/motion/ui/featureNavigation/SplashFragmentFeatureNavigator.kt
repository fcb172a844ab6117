package io.moj.mobile.android.motion.ui.featureNavigation

import android.content.Context
import io.moj.mobile.android.motion.R

/**
 * The fragment that the splash screen starts with. Hosts build it with Fragment.instantiate, so the
 * configured class needs a public no-argument constructor.
 */
class SplashFragmentFeatureNavigator(val context: Context) : FeatureNavigator {

    override val entryPointClassName: String =
        context.getString(R.string.splash_fragment_entry_point_class_name)
}
