/*
 * Builds the Intent that opens the splash activity whose class name is read from string resources.
 */
package io.moj.mobile.android.motion.ui.featureNavigation

import android.content.Context
import android.content.Intent
import io.moj.mobile.android.motion.R
import io.moj.mobile.module.utility.android.os.IntentUtils

class SplashActivityFeatureNavigator(val context: Context) : FeatureNavigator {

    override val entryPointClassName: String =
        context.getString(R.string.splash_activity_entry_point_class_name)

    fun newIntent(): Intent = with(entryPointClassName) {
        return Class
            .forName(this)
            .let {
                // Only the Class object is needed, so nothing is instantiated; the IntentUtils
                // clear-backstack flags are added before returning.
                IntentUtils.addClearBackstackFlags(Intent(context, it))
            }
    }
}
