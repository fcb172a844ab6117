package io.moj.mobile.module.utility.android.view

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager

object ViewUtils {

    fun dpToPx(resources: Resources, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)

    fun dpToPx(resources: Resources, dp: Int): Float = dpToPx(resources, dp.toFloat())

    fun spToPx(resources: Resources, sp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.displayMetrics)

    fun spToPx(resources: Resources, sp: Int): Float = spToPx(resources, sp.toFloat())

    /**
     * The size a view should measure to for its desired size under a parent's measure spec:
     * EXACTLY gives the spec's size, AT_MOST the smaller of the two, UNSPECIFIED the desired size.
     */
    fun calcMeasureSize(desiredSize: Int, measureSpec: Int): Int {
        val specSize = View.MeasureSpec.getSize(measureSpec)
        return when (View.MeasureSpec.getMode(measureSpec)) {
            View.MeasureSpec.EXACTLY -> specSize
            View.MeasureSpec.AT_MOST -> minOf(desiredSize, specSize)
            else -> desiredSize
        }
    }

    /**
     * Focuses the view and opens the soft keyboard for it.
     */
    fun showSoftKeyboard(view: View) {
        view.requestFocus()
        inputMethodManager(view)?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Closes the soft keyboard of the window the view is in.
     */
    fun closeSoftKeyboard(view: View) {
        inputMethodManager(view)?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun inputMethodManager(view: View) =
        view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
}
