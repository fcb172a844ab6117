package io.moj.mobile.module.utility.android.validation

import java.text.ParseException

/**
 * Reads identifiers from scanned barcode text.
 */
object BarcodeUtils {

    private const val VIN_LENGTH = 17
    private const val IMEI_LENGTH = 15

    // VINs use digits and capital letters except I, O and Q.
    private val VIN_PATTERN = Regex("[A-HJ-NPR-Z0-9]{$VIN_LENGTH}")

    /**
     * The VIN in a barcode: 17 characters, capitals and digits but no I, O or Q. Spaces and
     * surrounding text are dropped, case is ignored, and the leading "I" that VIN labels of imported
     * vehicles add (an 18th character) is removed.
     * @throws ParseException when the text holds no valid VIN
     */
    @Throws(ParseException::class)
    fun parseVIN(barcode: String): String {
        var text = barcode.uppercase().filter { it.isLetterOrDigit() }
        if (text.length == VIN_LENGTH + 1 && text.startsWith("I")) text = text.substring(1)
        if (!VIN_PATTERN.matches(text)) throw ParseException("Not a VIN: $barcode", 0)
        return text
    }

    /**
     * The IMEI in a barcode: 15 digits whose last is the Luhn check digit. Any other characters,
     * such as an "IMEI" label or separators, are dropped.
     * @throws ParseException when the text holds no valid IMEI
     */
    @Throws(ParseException::class)
    fun parseIMEI(barcode: String): String {
        val digits = barcode.filter { it in '0'..'9' }
        if (digits.length != IMEI_LENGTH || !isLuhnValid(digits)) {
            throw ParseException("Not an IMEI: $barcode", 0)
        }
        return digits
    }

    private fun isLuhnValid(digits: String): Boolean {
        var sum = 0
        digits.reversed().forEachIndexed { index, c ->
            var d = c - '0'
            if (index % 2 == 1) {
                d *= 2
                if (d > 9) d -= 9
            }
            sum += d
        }
        return sum % 10 == 0
    }
}
