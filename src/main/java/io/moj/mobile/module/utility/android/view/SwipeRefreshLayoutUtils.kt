/*
 * Applies theme colors to a SwipeRefreshLayout's spinner and starts a refresh whose indicator
 * shows up even when started before the view is laid out. startRefreshing sets the flag and
 * registers a one-shot global layout listener.
 */
package io.moj.mobile.module.utility.android.view

import android.os.Build
import android.view.ViewTreeObserver

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

object SwipeRefreshLayoutUtils {
    /**
     * Order matters: the spinner cycles colorPrimary, then colorAccent, resolved from the layout's
     * context theme.
     */
    private val COLOR_ATTRS = intArrayOf(androidx.appcompat.R.attr.colorPrimary, androidx.appcompat.R.attr.colorAccent)

    fun setColorScheme(swipeRefreshLayout: SwipeRefreshLayout) {
        val ta = swipeRefreshLayout.context.obtainStyledAttributes(COLOR_ATTRS)
        val colors = IntArray(COLOR_ATTRS.size)

        for (i in COLOR_ATTRS.indices)
            // An attribute the theme does not define yields 0, a transparent color.
            colors[i] = ta.getColor(i, 0)

        // The TypedArray must not be read after recycling, so the colors are copied out first.
        ta.recycle()

        swipeRefreshLayout.setColorSchemeColors(*colors)
    }

    fun startRefreshing(swipeRefreshLayout: SwipeRefreshLayout) {
        val listener = SwipeRefreshLayoutListener(swipeRefreshLayout)

        swipeRefreshLayout.isRefreshing = true
        swipeRefreshLayout.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    // After the first layout pass, re-toggles the refreshing state so the indicator is shown.
    private class SwipeRefreshLayoutListener(private val swipeRefreshLayout: SwipeRefreshLayout) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Removing first makes the listener run only on the first layout pass; the older-named
            // method is the only one before Jelly Bean.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                swipeRefreshLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
            else
                swipeRefreshLayout.viewTreeObserver.removeGlobalOnLayoutListener(this)

            // If refreshing was stopped before layout, it is not restarted.
            if (swipeRefreshLayout.isRefreshing) {
                swipeRefreshLayout.isRefreshing = false
                swipeRefreshLayout.isRefreshing = true
            }
        }
    }
}
