package io.moj.mobile.android.motion.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.event.LocalEvent
import io.moj.mobile.android.motion.event.LocalEventManager
import io.moj.mobile.android.motion.task.LogoutTask
import io.moj.mobile.android.motion.ui.featureNavigation.SplashActivityFeatureNavigator
import java.lang.ref.WeakReference

/**
 * Base of the screens that need a signed-in user (one whose id is stored as the primary user; the
 * id is cleared on logout and when the account is removed).
 *
 * A signed-out user is sent to the launcher screen, which opens the sign-in screens, with the back
 * stack cleared, and this screen closes: on creation, and on each start, in case the user signed
 * out while it was hidden. While the screen is started, a LocalEvent.SESSION_EXPIRED (the session
 * could not be renewed) signs the user out and then sends them the same way.
 */
abstract class AuthenticatedActivity : BaseActivity() {

    private val sessionExpiredReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onSessionExpired()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!isSignedIn()) openSignIn()
    }

    override fun onStart() {
        super.onStart()
        LocalEventManager.register(this, sessionExpiredReceiver, LocalEvent.SESSION_EXPIRED)
        if (!isSignedIn() && !isFinishing) openSignIn()
    }

    override fun onStop() {
        LocalEventManager.unregister(this, sessionExpiredReceiver)
        super.onStop()
    }

    /**
     * A null title clears it.
     */
    fun setToolbarTitle(title: String?) {
        supportActionBar?.title = title
    }

    /**
     * A null subtitle clears it.
     */
    fun setToolbarSubtitle(subtitle: String?) {
        supportActionBar?.subtitle = subtitle
    }

    private fun isSignedIn(): Boolean = Preference.PRIMARY_USER.getValue(this) != null

    private fun onSessionExpired() {
        app.logout(SignInAfterLogout(this))
    }

    private fun openSignIn() {
        startActivity(SplashActivityFeatureNavigator(this).newIntent())
        finish()
    }

    /**
     * Held weakly so a logout still running does not keep a closed screen; a screen gone by then is
     * caught by the check in onStart of whichever screen shows next.
     */
    private class SignInAfterLogout(parent: AuthenticatedActivity) : LogoutTask.Callback {

        private val parentRef = WeakReference(parent)

        override fun onLogout() {
            parentRef.get()?.takeUnless { it.isFinishing }?.openSignIn()
        }
    }
}
