/*
 * Coroutine exception handler for a view model. It only logs the caught exception at debug level
 * under the view model's tag and does nothing else with it.
 */
package io.moj.mobile.android.motion.ui

import android.util.Log
import io.moj.mobile.module.utility.android.extension.TAG
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class BaseVMExceptionHandler(key: CoroutineContext.Key<*>, private val vm: BaseVM) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.d(vm.TAG, "Caught an exception", exception)
    }
}
