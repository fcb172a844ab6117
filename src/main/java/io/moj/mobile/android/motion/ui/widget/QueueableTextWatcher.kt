package io.moj.mobile.android.motion.ui.widget

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher

/**
 * A text watcher for search-as-you-type: each change queues the text, and only once the typing
 * has paused for [delayMillis] is the latest text handed to [afterTextChangedDebounced] (one
 * search per pause rather than one per key).
 */
abstract class QueueableTextWatcher(private val delayMillis: Long = DEFAULT_DELAY_MILLIS) : TextWatcher {

    private val handler = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null

    abstract fun afterTextChangedDebounced(input: String)

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val input = s?.toString() ?: ""
        pending?.let { handler.removeCallbacks(it) }
        pending = Runnable {
            pending = null
            afterTextChangedDebounced(input)
        }.also { handler.postDelayed(it, delayMillis) }
    }

    companion object {
        const val DEFAULT_DELAY_MILLIS = 300L
    }
}
