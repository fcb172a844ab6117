package io.moj.mobile.android.motion.ui.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView

/**
 * A scroll view that lets touches through to a child that scrolls on its own (a list, a map in
 * a form): a gesture that starts on such a child is left to it instead of scrolling the page.
 */
class TouchPassthroughScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.scrollViewStyle
) : ScrollView(context, attrs, defStyleAttr) {

    private var passThrough = false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            passThrough = findScrollableChildAt(this, ev.rawX.toInt(), ev.rawY.toInt()) != null
        }
        return if (passThrough) false else super.onInterceptTouchEvent(ev)
    }

    private fun findScrollableChildAt(group: ViewGroup, x: Int, y: Int): View? {
        val rect = Rect()
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child.visibility != View.VISIBLE || !child.getGlobalVisibleRect(rect) || !rect.contains(x, y)) continue
            if (child.canScrollVertically(1) || child.canScrollVertically(-1) ||
                child.canScrollHorizontally(1) || child.canScrollHorizontally(-1)) {
                return child
            }
            if (child is ViewGroup) findScrollableChildAt(child, x, y)?.let { return it }
        }
        return null
    }
}
