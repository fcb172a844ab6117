/*
 * Reserves space below every row except the last, then draws the divider into that gap.
 * getItemOffsets and onDraw both use dividerHeight, so the gap and the drawing match.
 */
package io.moj.mobile.android.motion.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

/**
 * A line between the rows of a vertical list (none after the last row): the given drawable, or
 * the theme's list divider.
 */
class DividerItemDecoration @JvmOverloads constructor(
    context: Context,
    @DrawableRes dividerRes: Int = 0
) : RecyclerView.ItemDecoration() {

    private val divider: Drawable? = if (dividerRes != 0) {
        ContextCompat.getDrawable(context, dividerRes)
    } else {
        // The styled attributes are recycled in the finally block, even if getDrawable throws.
        val attributes = context.obtainStyledAttributes(intArrayOf(android.R.attr.listDivider))
        try {
            attributes.getDrawable(0)
        } finally {
            attributes.recycle()
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // Rows without an adapter position (-1) and the last row get no gap. With 5 items, last is
        // 4, so positions 0 to 3 get one.
        val last = (parent.adapter?.itemCount ?: 0) - 1
        outRect.set(0, 0, 0, if (position in 0 until last) dividerHeight() else 0)
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val divider = divider ?: return
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        val last = (parent.adapter?.itemCount ?: 0) - 1
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position < 0 || position >= last) continue
            val params = child.layoutParams as RecyclerView.LayoutParams
            // Includes the bottom margin and translationY, so the line moves with rows that are
            // being animated.
            val top = child.bottom + params.bottomMargin + child.translationY.toInt()
            divider.setBounds(left, top, right, top + dividerHeight())
            divider.draw(canvas)
        }
    }

    /**
     * A drawable without an intrinsic height (-1) is drawn 1 px high; with no drawable, no space
     * is reserved.
     */
    private fun dividerHeight(): Int = divider?.intrinsicHeight?.coerceAtLeast(1) ?: 0
}
