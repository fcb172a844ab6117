package io.moj.mobile.android.motion.ui

import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The view model of a [BaseMVVMFragment]: the fragment shows [loadingProgress] as its progress and
 * error dialogs and [toastEvent] as toasts.
 */
abstract class BaseVM : ViewModel() {

    /** A toast to show: [duration] is Toast.LENGTH_SHORT or Toast.LENGTH_LONG. */
    data class ToastEvent(val message: String, val duration: Int = Toast.LENGTH_SHORT)

    protected val mutableLoadingProgress = MutableLiveData<Progress>()
    val loadingProgress: LiveData<Progress> = mutableLoadingProgress

    protected val mutableToastEvent = SingleEvent<ToastEvent>()
    val toastEvent: LiveData<ToastEvent> = mutableToastEvent

    /**
     * A LiveData for one-off events (a toast, opening a screen): a value reaches an observer once,
     * so an observer added later, such as the one of a recreated view, does not get it again.
     * With several observers only the first one is handed the value.
     */
    protected class SingleEvent<T> : MutableLiveData<T>() {

        private val pending = AtomicBoolean(false)

        override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
            super.observe(owner, Observer { value ->
                if (pending.compareAndSet(true, false)) observer.onChanged(value)
            })
        }

        override fun setValue(value: T?) {
            pending.set(true)
            super.setValue(value)
        }
    }
}
