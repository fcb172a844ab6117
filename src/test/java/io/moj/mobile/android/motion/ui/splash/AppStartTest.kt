package io.moj.mobile.android.motion.ui.splash

import android.app.Service
import android.content.Intent
import io.moj.mobile.android.motion.App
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /**
     * A1: the manifest's App starts, and a signed-out user goes from the splash to sign-in.
     * A9: the App made the flavour's identity provider, the class its resource names.
     */
    @Test
    fun signedOutStartOpensSignIn() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        assertEquals(app.getString(R.string.app_external_id_provider), (app as App).externalIdentityProvider.javaClass.name)
        Backend.start().pointAppAt(app)

        Robolectric.buildActivity(SplashActivity::class.java).setup()
        var next: Intent? = null
        repeat(30) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); Thread.sleep(100)
            shadowOf(app).nextStartedService?.let {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(it.component!!.className) as Class<Service>, it).create().startCommand(0, 1)
            }
            next = next ?: shadowOf(app).nextStartedActivity
        }
        assertEquals(LoginActivity::class.java.name, next?.component?.className)
    }
}
