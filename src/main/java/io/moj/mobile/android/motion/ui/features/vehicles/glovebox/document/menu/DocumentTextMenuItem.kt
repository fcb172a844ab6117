package io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.menu

import android.content.Context
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.DocumentMenuItemType

/**
 * A row holding text the user types. With [formatPatternRes] the text is shown through that
 * pattern, the text first and then [additionalArgs].
 */
open class DocumentTextMenuItem(
    type: DocumentMenuItemType,
    var text: String?,
    val formatPatternRes: Int? = null,
    val additionalArgs: Array<Any>? = null
) : DocumentMenuItem(type) {

    /**
     * The text as shown, or null when there is none (the caller shows its placeholder).
     */
    open fun formattedText(context: Context): String? =
        text
            ?.takeIf { it.isNotEmpty() }
            ?.let { originalText ->
                formatPatternRes?.let { pattern ->
                    context.getString(pattern, originalText, *(additionalArgs ?: emptyArray()))
                } ?: originalText
            }
}
