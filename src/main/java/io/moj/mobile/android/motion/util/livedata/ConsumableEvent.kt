package io.moj.mobile.android.motion.util.livedata

/**
 * A LiveData value meant to be acted on once (navigation, a toast): after the first
 * [getContentIfNotHandled] it is consumed, so a re-delivered value (e.g. after rotation) is
 * ignored.
 */
class ConsumableEvent<out T>(private val content: T) {

    var hasBeenHandled = false
        private set

    /** The content the first time, null afterwards. */
    fun getContentIfNotHandled(): T? =
        if (hasBeenHandled) null else content.also { hasBeenHandled = true }

    /** The content, whether handled or not. */
    fun peekContent(): T = content
}
