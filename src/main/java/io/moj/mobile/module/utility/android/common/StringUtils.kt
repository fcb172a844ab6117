package io.moj.mobile.module.utility.android.common

import java.util.Locale

object StringUtils {

    /**
     * Quotes an SQL identifier such as a table name with double quotes; embedded double quotes are
     * doubled, so "Trip" becomes "\"Trip\"".
     */
    fun quote(identifier: String): String = "\"" + identifier.replace("\"", "\"\"") + "\""

    /**
     * Upper-cases the first letter of every word and lower-cases the rest, so "JOE'S AUTO-BODY
     * shop" becomes "Joe's Auto-Body Shop". Words are split at whitespace and hyphens. Null stays
     * null.
     */
    fun toTitleCase(text: String?): String? {
        if (text == null) return null
        val result = StringBuilder(text.length)
        var startOfWord = true
        for (c in text) {
            if (c.isWhitespace() || c == '-') {
                startOfWord = true
                result.append(c)
            } else if (startOfWord) {
                result.append(c.toString().uppercase(Locale.getDefault()))
                startOfWord = false
            } else {
                result.append(c.toString().lowercase(Locale.getDefault()))
            }
        }
        return result.toString()
    }
}
