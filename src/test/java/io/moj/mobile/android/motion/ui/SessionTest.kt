/*
 * Covers two ways a session ends in the UI: a logout the user asks for in account settings, and a
 * server-side token expiry caught by the next request. Both tests use openAccountSettings, which
 * opens account settings from home's drawer. Both then check that the primary user preference is
 * null.
 */
package io.moj.mobile.android.motion.ui

import android.app.Activity
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.AppDriver.click
import io.moj.mobile.android.motion.AppDriver.settle
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.ui.home.navdrawer.NavigationItem
import io.moj.mobile.android.motion.ui.settings.SettingsDriver
import io.moj.mobile.android.motion.ui.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    /** The drawer's account item, then "Log out" and its confirmation sign the user out. */
    @Test
    fun logOutFromAccountSettings() {
        val settings = openAccountSettings(Backend.start())
        click(settings, R.id.container_logout)
        // Logout needs confirmation: the dialog is found by its tag and accepted with its positive
        // button.
        SettingsDriver.dialog(settings, "TAG_DIALOG_LOGOUT").getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()

        // settle returns the activities started while settling; the last one must be the splash
        // screen.
        assertEquals(SplashActivity::class.java.name, settle(6).last().component?.className)
        assertNull(Preference.PRIMARY_USER.getValue(AppDriver.app))
    }

    /** When the server has ended the session, the next request of the screen in front signs the user out. */
    @Test
    fun expiredSessionSignsOut() {
        val backend = Backend.start()
        val settings = openAccountSettings(backend)
        // With the user's tokens expired on the backend, the rename sent after answering the name
        // dialog is the request that fails.
        backend.expireTokens("u-ada")
        click(settings, R.id.container_name)
        SettingsDriver.answer(settings, "Ada Lovelace")

        settle(4)
        assertTrue(settings.isFinishing)
        assertNull(Preference.PRIMARY_USER.getValue(AppDriver.app))
    }

    private fun openAccountSettings(backend: Backend): Activity {
        val home = SettingsDriver.home(backend)
        val settings = AppDriver.drawer(home, NavigationItem.ACCOUNT)
        // Home is stopped so that settings is the screen in front when the request fails.
        AppDriver.stop(home)
        settle(4)
        return settings
    }
}
