package io.moj.mobile.module.utility.android.mojio

import io.moj.java.sdk.model.User
import io.moj.java.sdk.model.values.Email

/**
 * Reads of the SDK's User: its name, e-mail and phone numbers.
 */
object UserUtils {

    /**
     * First and last name joined by a space, either left out when missing; "" when there is
     * neither.
     */
    fun getName(user: User?): String =
        listOfNotNull(user?.firstName, user?.lastName)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString(" ")

    /**
     * The user's e-mail address: the first one with an address. Null when there is none.
     */
    fun getDefaultEmail(user: User?): String? =
        user?.emails?.firstOrNull { !it?.address.isNullOrEmpty() }?.address

    /**
     * Gives the user the e-mail address when the user has none, such as a user returned by the
     * server without e-mails after signing in with that address. A null or empty email changes
     * nothing.
     */
    fun setMailIfEmpty(user: User, email: String?) {
        if (email.isNullOrEmpty() || getDefaultEmail(user) != null) return
        user.emails = listOf(Email(email))
    }

    /** The first of the user's phone numbers, verified or not. */
    fun getAnyPhoneNumber(user: User?): String? = phoneNumbers(user).firstOrNull()?.phoneNumber

    /** The first phone number the user has verified. */
    fun getFirstVerifiedPhoneNumber(user: User?): String? =
        phoneNumbers(user).firstOrNull { it.verified == true }?.phoneNumber

    /** The last phone number the user has not verified yet, the one most recently added. */
    fun getLastUnverifiedPhoneNumber(user: User?): String? =
        phoneNumbers(user).lastOrNull { it.verified != true }?.phoneNumber

    /**
     * Whether the user has this number and has verified it. Numbers are compared by their digits,
     * so "+1 604-555-1234" matches "16045551234".
     */
    fun isPhoneNumberVerified(user: User?, phoneNumber: String): Boolean {
        val digits = digitsOf(phoneNumber)
        if (digits.isEmpty()) return false
        return phoneNumbers(user).any { it.verified == true && digitsOf(it.phoneNumber) == digits }
    }

    private fun phoneNumbers(user: User?) =
        user?.phoneNumbers.orEmpty().filterNotNull().filter { !it.phoneNumber.isNullOrEmpty() }

    private fun digitsOf(number: String?): String = number.orEmpty().filter { it in '0'..'9' }
}
