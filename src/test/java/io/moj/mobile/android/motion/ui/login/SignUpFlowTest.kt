package io.moj.mobile.android.motion.ui.login

import android.app.Activity
import android.view.View
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.AppDriver.click
import io.moj.mobile.android.motion.AppDriver.nextScreen
import io.moj.mobile.android.motion.AppDriver.open
import io.moj.mobile.android.motion.AppDriver.settle
import io.moj.mobile.android.motion.AppDriver.type
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.shared.TermsActivity
import io.moj.mobile.android.motion.ui.sms.SmsVerificationActivity
import io.moj.mobile.android.motion.ui.widget.StickyTextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignUpFlowTest {

    /** Sign up with a phone, accept the terms, then verify the phone with the texted PIN. */
    @Test
    fun signUpWithPhoneThenVerifyPin() {
        val backend = Backend.start()
        signUp(backend, "cy@example.com")

        // Signed up and in: the splash asks for the PIN the server texted to the new number
        var screen = open(nextScreen()!!)
        while (screen !is SmsVerificationActivity) screen = open(nextScreen()!!)
        val pin = backend.pinSentTo("16045550199")
        assertNotNull(pin)
        type(screen, R.id.edit_pin, pin)
        settle(10)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    /** An e-mail address the server already has is refused on the e-mail field. */
    @Test
    fun takenEmailIsRefused() {
        val login = signUp(Backend.start(), "ada@example.com")
        settle(6)
        assertFalse(login.isFinishing)
        assertTrue(login.findViewById<StickyTextInputLayout>(R.id.edit_email).hasError())
    }

    private fun signUp(backend: Backend, email: String): Activity {
        backend.pointAppAt(AppDriver.app)
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val login = screen.get()
        click(login, R.id.txt_sign_up); settle(1)
        type(login, R.id.edit_phone, "6045550199")
        type(login, R.id.edit_email, email)
        type(login, R.id.edit_password, "Cycle2024!")
        // Each box opens its terms screen over sign-up; she reads it to the end and accepts it.
        for (box in listOf(R.id.check_tos, R.id.check_dcu)) {
            click(login, box)
            val intent = shadowOf(login).nextStartedActivityForResult.intent
            assertEquals(TermsActivity::class.java.name, intent.component?.className)
            screen.pause()
            val terms = open(intent)
            screen.stop()
            terms.findViewById<View>(R.id.webview).scrollTo(0, 2000)
            click(terms, R.id.btn_accept)
            assertEquals(Activity.RESULT_OK, shadowOf(terms).resultCode)
            screen.restart()
            shadowOf(login).receiveResult(intent, shadowOf(terms).resultCode, shadowOf(terms).resultIntent)
            screen.resume()
            settle(1)
        }
        assertTrue(login.findViewById<View>(R.id.btn_sign_up).isEnabled)
        click(login, R.id.btn_sign_up)
        return login
    }
}
