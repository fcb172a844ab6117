/*
 * Checks the sign-up and sign-in validators and the phone helpers under Robolectric. Each validate
 * call returns null for acceptable input, or the matching error string, which the assertions read
 * from resources through the same context so that the wording does not matter. Phone cases cover
 * the digit-count limits, letters and empty input. PhoneUtils cases cover the server form, the
 * country-code prefix, and the national or international display chosen by locale and flag.
 */
package io.moj.mobile.module.utility.android.validation

import org.robolectric.RuntimeEnvironment
import android.content.Context
import io.moj.mobile.android.motion.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ValidationTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun phoneNumbersNeedSevenToFifteenDigits() {
        // This input holds 11 digits, inside the 7 to 15 range, and its spaces, brackets, dash and
        // plus sign do not make it invalid.
        assertNull(ValidationUtils.validatePhoneNumber(context, "+1 (604) 555-0100"))
        // 1555 has 4 digits, fewer than seven.
        assertEquals(context.getString(R.string.sign_up_error_short_phone), ValidationUtils.validatePhoneNumber(context, "1555"))
        // 16 digits, one more than fifteen.
        assertEquals(context.getString(R.string.sign_up_error_long_phone), ValidationUtils.validatePhoneNumber(context, "1234567890123456"))
        // Letters give the invalid error rather than the short one, even though only three digits
        // are present.
        assertEquals(context.getString(R.string.sign_up_error_invalid_phone), ValidationUtils.validatePhoneNumber(context, "604 CALL NOW"))
        // Empty input gives the invalid error, not the short one.
        assertEquals(context.getString(R.string.sign_up_error_invalid_phone), ValidationUtils.validatePhoneNumber(context, ""))
    }

    @Test
    fun emailAndSignInInput() {
        // Surrounding spaces do not make the address invalid.
        assertTrue(ValidationUtils.isEmailValid(" jane.doe@example.com "))
        assertFalse(ValidationUtils.isEmailValid("jane.doe@"))
        assertNull(ValidationUtils.validateEmail(context, "jane@example.com"))
        assertEquals(context.getString(R.string.sign_up_error_invalid_email), ValidationUtils.validateEmail(context, "jane"))
        // Sign-in takes an e-mail address or a user name, never nothing.
        assertNull(ValidationUtils.validateSignInInput(context, "jane_doe"))
        // A partial address ending in @ is rejected, while jane_doe above passes as a user name.
        assertEquals(context.getString(R.string.sign_in_error_email), ValidationUtils.validateSignInInput(context, "jane@"))
        // Blank input gets the same error as a bad address.
        assertEquals(context.getString(R.string.sign_in_error_email), ValidationUtils.validateSignInInput(context, " "))
        assertNull(ValidationUtils.validatePassword(context, "secret"))
        assertEquals(context.getString(R.string.reg_error_invalid_credentials), ValidationUtils.validatePassword(context, ""))
    }

    @Test
    fun phoneFormsForTheServerAndTheScreen() {
        // Only the digits are kept, with the country code first: 11 digits.
        assertEquals("16045550100", PhoneUtils.formatServer("+1 (604) 555-0100"))
        assertEquals("+1", PhoneUtils.formatCountryCode(1))
        // Server-form numbers (country code first) and national numbers read alike.
        assertEquals("(604) 555-0100", PhoneUtils.formatFriendly("16045550100", Locale.CANADA))
        assertEquals("(604) 555-0100", PhoneUtils.formatFriendly("6045550100", Locale.CANADA))
        // The third argument asks for the international form, and the UK locale on the next line
        // gives that form without the flag.
        assertEquals("+1 604-555-0100", PhoneUtils.formatFriendly("16045550100", Locale.CANADA, true))
        assertEquals("+1 604-555-0100", PhoneUtils.formatFriendly("16045550100", Locale.UK))
        // With false, a number with country code 44 shows in its national form with a leading 0,
        // even under a Canadian locale.
        assertEquals("020 7946 0018", PhoneUtils.formatFriendly("442079460018", Locale.CANADA, false))
        assertTrue(PhoneUtils.isPhoneValid(context, "16045550100"))
        assertFalse(PhoneUtils.isPhoneValid(context, "555"))
    }
}
