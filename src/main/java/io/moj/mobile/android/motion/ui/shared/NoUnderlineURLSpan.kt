package io.moj.mobile.android.motion.ui.shared

import android.graphics.Typeface
import android.text.Spannable
import android.text.TextPaint
import android.text.style.URLSpan
import android.view.View
import androidx.annotation.ColorInt

/**
 * A link without an underline, optionally bold and in its own colour, whose tap goes to a click
 * listener instead of opening a URL. Use [link] to put one on a part of a text.
 */
class NoUnderlineURLSpan(
    private val bold: Boolean,
    @ColorInt private val color: Int?,
    private val onClickListener: View.OnClickListener
) : URLSpan("") {

    override fun onClick(widget: View) {
        onClickListener.onClick(widget)
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.isUnderlineText = false
        color?.let { ds.color = it }
        if (bold) {
            ds.typeface = Typeface.create(ds.typeface, Typeface.BOLD)
        }
    }

    companion object {

        /**
         * Links the first occurrence of [linkText] in [spannable], in the link colour of the text
         * view. Returns the span, or null when the text does not contain [linkText].
         */
        fun link(spannable: Spannable, linkText: String, bold: Boolean, onClickListener: View.OnClickListener): NoUnderlineURLSpan? =
            link(spannable, linkText, bold, null, onClickListener)

        /** As [link], in the given colour. */
        fun link(spannable: Spannable, linkText: String, bold: Boolean, @ColorInt color: Int?,
                 onClickListener: View.OnClickListener): NoUnderlineURLSpan? {
            val start = spannable.toString().indexOf(linkText)
            if (linkText.isEmpty() || start < 0) return null
            val span = NoUnderlineURLSpan(bold, color, onClickListener)
            spannable.setSpan(span, start, start + linkText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            return span
        }
    }
}
