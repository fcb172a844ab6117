package io.moj.mobile.module.utility.android.os

import android.text.Spanned

import androidx.core.text.HtmlCompat

object HtmlUtils {

    /**
     * Styled text from an HTML string, with the legacy (pre-N) paragraph spacing on every release.
     */
    fun fromHtml(html: String): Spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
}
