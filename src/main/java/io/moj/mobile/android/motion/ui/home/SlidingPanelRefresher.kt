package io.moj.mobile.android.motion.ui.home

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference

/**
 * Told when the sliding panel's texts should be drawn again (its "last updated" time is relative).
 */
interface SlidingRefresherCallback {
    fun updateSlidingPanel()
}

/**
 * Each call schedules one update of the callback a minute later, replacing any pending one. The
 * callback calling it again from its update makes it run every minute until resetCallbacks.
 */
class SlidingPanelRefresher(callback: SlidingRefresherCallback) : Runnable {

    private val callbackRef = WeakReference(callback)

    private val handler = Handler(Looper.getMainLooper())

    operator fun invoke() {
        handler.removeCallbacks(this)
        handler.postDelayed(this, REFRESH_PERIOD_MS)
    }

    fun resetCallbacks() {
        handler.removeCallbacks(this)
    }

    override fun run() {
        callbackRef.get()?.updateSlidingPanel()
    }

    companion object {
        private const val REFRESH_PERIOD_MS = 60_000L
    }
}
