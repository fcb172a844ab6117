/*
 * Shows a money amount with two decimals, placed into a format pattern when one is given.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.menu

import android.content.Context

import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.DocumentMenuItemType

class DocumentCurrencyMenuItem(
        type: DocumentMenuItemType,
        text: String?,
        formatPatternRes: Int? = null,
        additionalArgs: Array<Any>? = null
) : DocumentTextMenuItem(type, text, formatPatternRes, additionalArgs) {

    /**
     * Null or empty text returns null, so the caller shows its placeholder. For example, "12.5"
     * with a pattern becomes "12.50" as the first argument, followed by any additionalArgs.
     * Without a pattern the text is returned unchanged and is not rounded. Text that is not a
     * number makes toFloat throw.
     */
    override fun formattedText(context: Context): String? =
            text
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { originalText ->
                        formatPatternRes?.let { pattern ->
                            context.getString(pattern, "%.2f".format(originalText.toFloat()), *(additionalArgs ?: emptyArray()))
                        } ?: originalText
                    }
}
