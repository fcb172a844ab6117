package io.moj.mobile.android.motion.util

import android.view.View

object ViewUtils {

    /**
     * Measures a view that has no parent (an inflated layout drawn straight to a bitmap) at its
     * wanted size, with no limits from outside, and returns its measured width and height.
     */
    fun precalculateViewMeasures(view: View): Pair<Int, Int> {
        val spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(spec, spec)
        return view.measuredWidth to view.measuredHeight
    }
}
