package io.moj.mobile.android.motion.ui

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.AppDriver.click
import io.moj.mobile.android.motion.AppDriver.open
import io.moj.mobile.android.motion.AppDriver.settle
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.ui.home.navdrawer.NavigationFragment
import io.moj.mobile.android.motion.ui.home.navdrawer.NavigationItem
import io.moj.mobile.android.motion.ui.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    /** A7: the drawer's account item, then "Log out" and its confirmation sign the user out. */
    @Test
    fun logOutFromAccountSettings() {
        val settings = openAccountSettings(AppDriver.signIn(Backend.start()))
        click(settings, R.id.container_logout)
        settle(1)
        val dialog = (settings.supportFragmentManager.findFragmentByTag("TAG_DIALOG_LOGOUT") as DialogFragment).dialog as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        assertEquals(SplashActivity::class.java.name, settle(6).last().component?.className)
        assertNull(Preference.PRIMARY_USER.getValue(AppDriver.app))
    }

    private fun openAccountSettings(home: Activity): FragmentActivity {
        settle(2)
        (home as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<NavigationFragment>().single()
            .onNavigationItemSelected(NavigationItem.ACCOUNT)
        val settings = open(settle(2).last()) as FragmentActivity
        AppDriver.stop(home)
        settle(4)
        return settings
    }
}
