/*
 * Turns chosen substrings of a text into clickable links, each calling its own listener and drawn
 * in the theme's link colour when the theme has one. Both getLinkableText overloads fill a
 * SpannableStringBuilder, find each link text's first occurrence and cover it with a LinkSpan; the
 * colour is resolved once per call and shared by every span.
 */
package io.moj.mobile.android.motion.util

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.View
import io.moj.mobile.android.motion.R

object SpanUtils {

    /**
     * The text with linkText made a link that calls listener (the first occurrence; none when
     * the text does not contain it). The TextView needs a LinkMovementMethod.
     */
    fun getLinkableText(context: Context, text: String, linkText: String, listener: View.OnClickListener): SpannableStringBuilder =
        getLinkableText(context, text, arrayOf(linkText), arrayOf(listener))

    /** The same for several links: linkTexts[i] calls listeners[i]. */
    fun getLinkableText(
        context: Context,
        text: String,
        linkTexts: Array<String>,
        listeners: Array<out View.OnClickListener>
    ): SpannableStringBuilder {
        val builder = SpannableStringBuilder(text)
        val linkColor = resolveLinkColor(context)
        // zip stops at the shorter array, so extra link texts or listeners are dropped; an empty
        // link text is skipped, since indexOf("") would give 0.
        linkTexts.zip(listeners).forEach { (linkText, listener) ->
            val start = if (linkText.isEmpty()) -1 else text.indexOf(linkText)
            if (start >= 0) {
                // E.g. "Read our terms" with "terms": start 9, span 9..14; the exclusive flag
                // keeps text inserted at either edge out of the link.
                builder.setSpan(LinkSpan(listener, linkColor), start, start + linkText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return builder
    }

    private fun resolveLinkColor(context: Context): Int? {
        val value = TypedValue()
        // With resolveRefs true, value.data holds the colour itself; null leaves the paint's
        // default link colour.
        return if (context.theme.resolveAttribute(R.attr.textLinkColor, value, true)) value.data else null
    }

    private class LinkSpan(private val listener: View.OnClickListener, private val color: Int?) : ClickableSpan() {
        override fun onClick(widget: View) = listener.onClick(widget)

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            // super applies the default link colour and underline; a theme colour replaces only
            // the colour.
            color?.let { ds.color = it }
        }
    }
}
