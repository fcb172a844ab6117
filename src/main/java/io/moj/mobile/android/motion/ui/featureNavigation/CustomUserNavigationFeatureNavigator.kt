/*
 * Builds a CustomUserNavigation by reflection from a class name in string resources, so the
 * implementation can change through resources alone; an empty name yields no navigation.
 */
package io.moj.mobile.android.motion.ui.featureNavigation

import android.content.Context
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.home.navdrawer.CustomUserNavigation

class CustomUserNavigationFeatureNavigator(private val context: Context) :
    FeatureNavigator {

    override val entryPointClassName: String? = context
        .getString(R.string.custom_user_navigation_entry_point_class_name)

    // Returns null when no entry point class is configured
    fun newInstance(): CustomUserNavigation? =
        entryPointClassName.takeIf { it.isNullOrEmpty() != true }?.let {
            // Needs a constructor taking only a Context; the cast throws if the loaded class
            // doesn't implement CustomUserNavigation.
            Class.forName(it).getDeclaredConstructor(Context::class.java).newInstance(context) as CustomUserNavigation
        }
}
