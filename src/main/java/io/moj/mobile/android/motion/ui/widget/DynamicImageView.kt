package io.moj.mobile.android.motion.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view that sizes itself to its drawable when the drawable changes: a side left to
 * wrap_content follows the drawable's aspect ratio from the other side (marker images drawn off
 * screen get their shape from the drawable set in code).
 */
class DynamicImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val drawable = drawable
        val intrinsicWidth = drawable?.intrinsicWidth ?: 0
        val intrinsicHeight = drawable?.intrinsicHeight ?: 0
        if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)
        val ratio = intrinsicWidth.toFloat() / intrinsicHeight
        when {
            widthMode == View.MeasureSpec.EXACTLY && heightMode != View.MeasureSpec.EXACTLY -> {
                val width = View.MeasureSpec.getSize(widthMeasureSpec)
                setMeasuredDimension(width, (width / ratio).toInt())
            }
            heightMode == View.MeasureSpec.EXACTLY && widthMode != View.MeasureSpec.EXACTLY -> {
                val height = View.MeasureSpec.getSize(heightMeasureSpec)
                setMeasuredDimension((height * ratio).toInt(), height)
            }
            else -> super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
