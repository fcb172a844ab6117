/*
 * Wraps Retrofit's Callback so that each response or failure is first logged to the DB when
 * logEnabled is set, then passed to the subclass's onCallbackResponse or onCallbackFailure. A call
 * whose call, response or throwable is null is dropped without logging or forwarding.
 */
package io.moj.mobile.android.motion.data.callback

import android.content.Context

import io.moj.mobile.android.motion.util.extension.saveNetworkRequestResponseToDb
import io.moj.mobile.android.motion.util.weak

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Callback that logs each API call to the DB, for calls that do not need to store their data.
 */
abstract class LoggingCallback<T>(cxt: Context?, private val screenName: String?, private val logEnabled: Boolean = true) : Callback<T> {
    private val cxt by weak(cxt)

    abstract fun onCallbackResponse(call: Call<T>, response: Response<T>)

    abstract fun onCallbackFailure(call: Call<T>, t: Throwable)

    open val name: String?
        get() = null

    final override fun onResponse(call: Call<T>?, response: Response<T>?) {
        if ((call != null) && (response != null)) {
            if (logEnabled) {
                // Logged names have suffixes stripped: a screen named ProfileFragment logs as
                // Profile, and a subclass named FooCallback logs as Foo; a non-null name replaces
                // the class name.
                response.saveNetworkRequestResponseToDb(cxt, screenName?.removeSuffix("Fragment"), (name ?: this@LoggingCallback::class.java.simpleName).removeSuffix("Callback"))
            }
            onCallbackResponse(call, response)
        }
    }

    final override fun onFailure(call: Call<T>?, t: Throwable?) {
        if ((call != null) && (t != null)) {
            if (logEnabled) {
                t.saveNetworkRequestResponseToDb(cxt, call, screenName?.removeSuffix("Fragment"), (name ?: this@LoggingCallback::class.java.simpleName).removeSuffix("Callback"))
            }
            onCallbackFailure(call, t)
        }
    }
}
