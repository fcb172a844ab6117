package io.moj.mobile.module.utility.android.validation

import android.content.Context

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber

import io.moj.mobile.module.utility.android.os.ResourceUtils

import java.util.Locale

/**
 * Phone numbers over libphonenumber. The server form of a number is its digits only, country code
 * first and without "+", such as "16045551234".
 */
object PhoneUtils {

    fun getInstance(): PhoneNumberUtil = PhoneNumberUtil.getInstance()

    /**
     * The server form: every character but the digits dropped, so "+1 (604) 555-1234" gives
     * "16045551234".
     */
    fun formatServer(number: String): String = number.filter { it in '0'..'9' }

    /** A country calling code as shown next to a number: 1 gives "+1". */
    fun formatCountryCode(countryCode: Int): String = "+$countryCode"

    /**
     * The number as people write it in the locale's country: national format ("(604) 555-1234"
     * for a Canadian number in Canada, or anywhere else with country code 1), international format
     * ("+44 20 7946 0018") for a number of another country code.
     * @throws NumberParseException when the text is not a phone number
     */
    @Throws(NumberParseException::class)
    fun formatFriendly(number: String, locale: Locale): String {
        val parsed = parse(number, locale)
        val domestic = parsed.countryCode == getInstance().getCountryCodeForRegion(locale.country)
        return formatFriendly(number, locale, !domestic)
    }

    /**
     * The number in international format ("+1 604-555-1234") or, with international false, in its
     * country's national format ("(604) 555-1234").
     * @throws NumberParseException when the text is not a phone number
     */
    @Throws(NumberParseException::class)
    fun formatFriendly(number: String, locale: Locale, international: Boolean): String =
        getInstance().format(
            parse(number, locale),
            if (international) PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL
            else PhoneNumberUtil.PhoneNumberFormat.NATIONAL
        )

    /**
     * Whether the text is a valid number, read as in [formatFriendly] for the context's locale.
     */
    fun isPhoneValid(context: Context, number: String?): Boolean {
        if (number.isNullOrBlank()) return false
        return try {
            getInstance().isValidNumber(parse(number, ResourceUtils.getLocale(context)))
        } catch (e: NumberParseException) {
            false
        }
    }

    /**
     * A number with "+" is read as international. Otherwise it is read as a number of the locale's
     * country (a leading national prefix, such as the 1 of "16045551234" in North America, is
     * allowed); if that is not a valid number there, its digits are read as a server form number
     * (country code first), and if that is not valid either the national reading is returned.
     */
    @Throws(NumberParseException::class)
    private fun parse(number: String, locale: Locale): Phonenumber.PhoneNumber {
        val util = getInstance()
        val trimmed = number.trim()
        if (trimmed.startsWith("+")) return util.parse(trimmed, null)

        val national = try {
            util.parse(trimmed, locale.country)
        } catch (e: NumberParseException) {
            null
        }
        if (national != null && util.isValidNumber(national)) return national

        val digits = formatServer(trimmed)
        if (digits.isNotEmpty()) {
            try {
                val international = util.parse("+$digits", null)
                if (util.isValidNumber(international) || national == null) return international
            } catch (e: NumberParseException) {
                if (national == null) throw e
            }
        }
        return national ?: util.parse(trimmed, locale.country)
    }
}
