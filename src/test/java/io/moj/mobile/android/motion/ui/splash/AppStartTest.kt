package io.moj.mobile.android.motion.ui.splash

import android.content.Intent
import android.net.Uri
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /**
     * The manifest's App starts, and a signed-out user goes from the splash to sign-in.
     * The App made the flavour's identity provider, the class its resource names.
     */
    @Test
    fun signedOutStartOpensSignIn() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        assertEquals(app.getString(R.string.app_external_id_provider), (app as App).externalIdentityProvider.javaClass.name)
        Backend.start().pointAppAt(app)

        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val next = AppDriver.settle(30).firstOrNull()
        assertEquals(LoginActivity::class.java.name, next?.component?.className)
    }

    /** A deep link starts the app as the launcher does: the launch is counted once, and sign-in opens. */
    @Test
    fun deepLinkStartCountsOneLaunch() {
        val app = RuntimeEnvironment.getApplication()
        Backend.start().pointAppAt(app)
        Robolectric.buildActivity(DeepLinkActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("motion://app/gasstations"))).setup()
        assertEquals(1, app.getSharedPreferences("app_rater", 0).getInt("launch_count", 0))
        assertEquals(listOf(LoginActivity::class.java.name), AppDriver.settle(30).map { it.component?.className })
    }
}
