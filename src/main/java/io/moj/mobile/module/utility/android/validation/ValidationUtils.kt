package io.moj.mobile.module.utility.android.validation

import android.content.Context
import android.util.Patterns

import io.moj.mobile.android.motion.R

/**
 * Checks of what users type into the sign-in, sign-up, password and account forms. The validate
 * functions give the error text to show on the field, or null when the input is acceptable.
 */
object ValidationUtils {

    /** E.164 allows at most 15 digits, country code included. */
    private const val PHONE_MAX_DIGITS = 15

    /** The shortest subscriber numbers in use have 7 digits. */
    private const val PHONE_MIN_DIGITS = 7

    /** Characters people use to lay out a number; they do not count as digits. */
    private val PHONE_LAYOUT_CHARACTERS = setOf(' ', '-', '.', '(', ')', '/')

    fun isEmailValid(email: String?): Boolean =
        !email.isNullOrBlank() && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()

    fun validateEmail(context: Context, email: String?): String? =
        if (isEmailValid(email)) null else context.getString(R.string.sign_up_error_invalid_email)

    /**
     * A phone number has 7 to 15 digits. A leading "+" and layout characters (spaces, dashes,
     * dots, slashes, parentheses) are allowed; any other character makes it invalid.
     */
    fun validatePhoneNumber(context: Context, phone: String?): String? {
        val text = phone?.trim().orEmpty().removePrefix("+")
        if (text.isEmpty() || text.any { !it.isDigit() && it !in PHONE_LAYOUT_CHARACTERS }) {
            return context.getString(R.string.sign_up_error_invalid_phone)
        }
        val digits = text.count { it.isDigit() }
        return when {
            digits < PHONE_MIN_DIGITS -> context.getString(R.string.sign_up_error_short_phone)
            digits > PHONE_MAX_DIGITS -> context.getString(R.string.sign_up_error_long_phone)
            else -> null
        }
    }

    /**
     * Any non-empty password is accepted here; the server applies its own password rules and
     * answers with an error code.
     */
    fun validatePassword(context: Context, password: String?): String? =
        if (password.isNullOrEmpty()) context.getString(R.string.reg_error_invalid_credentials) else null

    /**
     * The sign-in identifier: an e-mail address, or a user name. Text with an "@" has to be a valid
     * e-mail address; empty text is never accepted.
     */
    fun validateSignInInput(context: Context, input: String?): String? {
        val text = input?.trim()
        return when {
            text.isNullOrEmpty() -> context.getString(R.string.sign_in_error_email)
            text.contains('@') && !isEmailValid(text) -> context.getString(R.string.sign_in_error_email)
            else -> null
        }
    }
}
