/*
 * Drives the login screen's hidden environment switch under Robolectric. The fake backend's URLs
 * are read back from the preferences that `pointAppAt` filled. The app is then reset to
 * production, and the switch dialog is opened by taps and filled with those URLs. Only that dialog
 * can lead the app back to the backend. The test checks that the custom environment is stored,
 * that the splash is the one screen started, and that sign-in still reaches home.
 */
package io.moj.mobile.android.motion.ui.login

import android.widget.EditText
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import io.moj.java.sdk.MojioEnvironment
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.AppDriver.click
import io.moj.mobile.android.motion.AppDriver.settle
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.environment.BrandedMojioEnvironment
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.ui.home.HomeActivity
import io.moj.mobile.android.motion.ui.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EnvironmentSwitchTest {

    /** Seven taps on the logo open the switch; ten on a row show custom URLs; the app then uses them. */
    @Test
    fun switchToCustomUrls() {
        val app = AppDriver.app
        // Pairs each URL field of the dialog with its preference, so one map serves both to read
        // the backend's URLs and to fill the fields.
        val fields = mapOf(
            R.id.txt_environment_url_identity to Preference.ENVIRONMENT_URL_IDENTITY,
            R.id.txt_environment_url_v1_api to Preference.ENVIRONMENT_URL_V1_API,
            R.id.txt_environment_url_legacy_api to Preference.ENVIRONMENT_URL_LEGACY_API,
            R.id.txt_environment_url_sf_api to Preference.ENVIRONMENT_URL_SF_API,
            R.id.txt_environment_url_push to Preference.ENVIRONMENT_URL_PUSH,
            R.id.txt_environment_url_service to Preference.ENVIRONMENT_URL_SERVICE,
            R.id.txt_environment_url_websocket to Preference.ENVIRONMENT_URL_WEBSOCKET,
            R.id.txt_environment_url_image to Preference.ENVIRONMENT_URL_IMAGE)
        Backend.start().pointAppAt(app)
        // The URLs are captured here, after `pointAppAt` and before the reset below overwrites the
        // app's environment.
        val urls = fields.mapValues { it.value.getValue(app) }
        Preference.ENVIRONMENT.setValue(app, MojioEnvironment.PROD.name)
        (app as App).setEnvironment(BrandedMojioEnvironment(app, MojioEnvironment.PROD))

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Seven taps on the environment container open the switch dialog; `settle(1)` lets its
        // fragment attach before the tag lookup.
        repeat(7) { click(login, R.id.container_env) }
        settle(1)
        val dialog = (login.supportFragmentManager.findFragmentByTag(EnvironmentSwitchDialogFragment.TAG) as DialogFragment).dialog!!
        val list = dialog.findViewById<ListView>(R.id.list)
        // Ten taps on row 0 reveal the custom choice; the next click relies on list positions
        // matching `MojioEnvironment` ordinals.
        repeat(10) { list.performItemClick(null, 0, 0) }
        list.performItemClick(null, MojioEnvironment.CUSTOM.ordinal, 0)
        urls.forEach { (id, url) -> dialog.findViewById<EditText>(id).setText(url) }
        (dialog as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // `settle` returns the intents started while it ran, which the asserts below inspect.
        val opened = settle(1)

        assertEquals(MojioEnvironment.CUSTOM.name, Preference.ENVIRONMENT.getValue(app))
        assertEquals(SplashActivity::class.java.name, opened.single().component?.className)
        // No backend is passed, so sign-in can only succeed through the URLs just saved.
        assertTrue(AppDriver.signIn(null) is HomeActivity)
    }
}
