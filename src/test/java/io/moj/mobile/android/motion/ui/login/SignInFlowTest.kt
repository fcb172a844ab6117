/*
 * Covers sign-in with phone and password against the fake backend. The happy path goes through
 * `AppDriver.signIn` and checks the primary user saved. The refusal path drives the login form by
 * hand, so the screen can be inspected after the server says no.
 */
package io.moj.mobile.android.motion.ui.login

import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.AppDriver.click
import io.moj.mobile.android.motion.AppDriver.settle
import io.moj.mobile.android.motion.AppDriver.type
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.widget.StickyTextInputLayout
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.ui.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInFlowTest {

    /** A user signs in with phone and password; the splash syncs her and opens home. */
    @Test
    fun signInOpensHome() {
        val home = AppDriver.signIn(Backend.start())
        assertEquals(HomeActivity::class.java, home.javaClass)
        assertEquals("u-ada", Preference.PRIMARY_USER.getValue(AppDriver.app))
    }

    /** A wrong password keeps the user on the form, with the server's refusal on the field. */
    @Test
    fun wrongPasswordShowsTheError() {
        // The login screen is built directly, not through `signIn`, to keep it open for the checks
        // after refusal.
        Backend.start().pointAppAt(AppDriver.app)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Tapping the sign-in text shows the phone and password form; `settle(1)` lets it appear
        // before typing.
        click(login, R.id.txt_sign_in); settle(1)
        type(login, R.id.edit_phone, "6045550101")
        type(login, R.id.edit_password, "Wrong2024!")
        click(login, R.id.btn_sign_in); settle(6)

        assertFalse(login.isFinishing)
        // The refusal is shown on the phone field, not the password field.
        assertTrue(login.findViewById<StickyTextInputLayout>(R.id.edit_phone).hasError())
        // No primary user means nothing from the failed attempt was stored.
        assertNull(Preference.PRIMARY_USER.getValue(AppDriver.app))
    }
}
