package io.moj.mobile.android.motion.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * A web view that reports its scrolling (a terms page enables its accept button once read to the
 * end).
 */
class ObservableWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.webViewStyle
) : WebView(context, attrs, defStyleAttr) {

    interface OnScrollChangedCallback {
        /** [l] and [t] are the new horizontal and vertical scroll positions, in pixels. */
        fun onScroll(l: Int, t: Int)
    }

    private var onScrollChangedCallback: OnScrollChangedCallback? = null

    fun setOnScrollChangedCallback(callback: OnScrollChangedCallback?) {
        onScrollChangedCallback = callback
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        onScrollChangedCallback?.onScroll(l, t)
    }
}
