package io.moj.mobile.module.utility.android.view

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan

/**
 * The text with the first occurrence of [section] in bold. Text that does not contain it, or an
 * empty section, is returned without styling.
 */
fun String.makeSectionOfTextBold(section: String): CharSequence {
    val spannable = SpannableString(this)
    val start = if (section.isEmpty()) -1 else indexOf(section)
    if (start >= 0) {
        spannable.setSpan(StyleSpan(Typeface.BOLD), start, start + section.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return spannable
}
