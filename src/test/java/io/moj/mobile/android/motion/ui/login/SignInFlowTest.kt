package io.moj.mobile.android.motion.ui.login

import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.ui.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInFlowTest {

    /** A2: a user signs in with phone and password; the splash syncs her and opens home. */
    @Test
    fun signInOpensHome() {
        val home = AppDriver.signIn(Backend.start())
        assertEquals(HomeActivity::class.java, home.javaClass)
        assertEquals("u-ada", Preference.PRIMARY_USER.getValue(AppDriver.app))
    }
}
