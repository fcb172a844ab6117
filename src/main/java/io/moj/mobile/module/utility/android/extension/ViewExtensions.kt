package io.moj.mobile.module.utility.android.extension

import android.os.Build
import android.view.View

/**
 * true shows the view, false removes it from the layout (GONE).
 */
infix fun View.visible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * Shows the top scroll indicator while the content can scroll further up. Scroll indicators exist
 * from API 23; on older releases nothing changes.
 */
fun View.enableTopScrollIndicators() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        setScrollIndicators(View.SCROLL_INDICATOR_TOP, View.SCROLL_INDICATOR_TOP)
    }
}
