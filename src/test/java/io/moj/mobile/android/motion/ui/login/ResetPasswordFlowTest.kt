/*
 * Follows a forgotten password from request to new sign-in. The reset link is taken from the fake
 * backend's outbox and replayed as a deep link into a fresh login screen. That screen starts the
 * reset screen for a result, and the test opens the reset screen itself. Success is judged by the
 * reset screen's result code and by signing in with the new password.
 */
package io.moj.mobile.android.motion.ui.login

import android.app.Activity
import android.content.Intent
import android.net.Uri
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.AppDriver.click
import io.moj.mobile.android.motion.AppDriver.open
import io.moj.mobile.android.motion.AppDriver.settle
import io.moj.mobile.android.motion.AppDriver.type
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.home.HomeActivity
import io.moj.mobile.android.motion.ui.resetPassword.ResetPasswordActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ResetPasswordFlowTest {

    /** Forgot password sends a reset link; the link opens the reset screen; the new password signs in. */
    @Test
    fun forgotPasswordLinkResetsThePassword() {
        val backend = Backend.start()
        backend.pointAppAt(AppDriver.app)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        click(login, R.id.txt_sign_in); settle(1)
        click(login, R.id.txt_forgot_password); settle(1)
        type(login, R.id.edit_phone, "6045550101")
        click(login, R.id.btn_request_code); settle(4)
        val link = backend.outbox().last().substringAfter(" at ")

        val linked = Robolectric.buildActivity(LoginActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("motion://app$link"))).setup().get()
        // The deep link does not show the reset form itself; it starts the reset screen, whose
        // intent is taken from the shadow.
        val reset = shadowOf(linked).nextStartedActivityForResult
        assertEquals(ResetPasswordActivity::class.java.name, reset.intent.component?.className)
        val screen = open(reset.intent)
        type(screen, R.id.edit_password, "Fresh2025!")
        click(screen, R.id.btn_reset_password); settle(4)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)

        assertTrue(AppDriver.signIn(backend, password = "Fresh2025!") is HomeActivity)
    }
}
