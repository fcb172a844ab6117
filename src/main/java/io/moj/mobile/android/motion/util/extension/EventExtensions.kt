package io.moj.mobile.android.motion.util.extension

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import io.moj.mobile.android.motion.util.livedata.ConsumableEvent

/**
 * Hands each event of the LiveData to block once, while the owner is active.
 */
fun <T> LifecycleOwner.observeEvents(liveData: LiveData<ConsumableEvent<T>>, block: (T) -> Unit) {
    liveData.observe(this) { event -> event?.getContentIfNotHandled()?.let(block) }
}

@JvmName("observeEventsOf")
fun <T> observeEvents(owner: LifecycleOwner, liveData: LiveData<ConsumableEvent<T>>, block: (T) -> Unit) =
    owner.observeEvents(liveData, block)
