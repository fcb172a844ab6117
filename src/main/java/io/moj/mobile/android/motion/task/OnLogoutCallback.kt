package io.moj.mobile.android.motion.task

import androidx.fragment.app.Fragment
import io.moj.mobile.android.motion.ui.featureNavigation.SplashActivityFeatureNavigator
import io.moj.mobile.module.utility.android.os.IntentUtils
import java.lang.ref.WeakReference

/**
 * After a logout started from a screen, goes back to the splash screen with nothing behind it, so
 * the user cannot return to signed-in screens. Does nothing when the screen is gone.
 */
class OnLogoutCallback(fragment: Fragment) : LogoutTask.Callback {

    private val fragmentRef = WeakReference(fragment)

    override fun onLogout() {
        val fragment = fragmentRef.get() ?: return
        val context = fragment.context ?: return
        SplashActivityFeatureNavigator(context).newIntent()?.let {
            fragment.startActivity(IntentUtils.addClearBackstackFlags(it))
        }
    }
}
