package io.moj.mobile.android.motion.data.callback

import android.content.Context
import retrofit2.Call
import retrofit2.Response

/**
 * A callback for requests whose answer only needs to be persisted (wrapped by a persisting
 * callback) and logged under [name]; it does nothing itself.
 */
class EmptyCallback<T>(context: Context?, screenName: String?, override val name: String?) :
    LoggingCallback<T>(context, screenName) {

    override fun onCallbackResponse(call: Call<T>, response: Response<T>) {}

    override fun onCallbackFailure(call: Call<T>, t: Throwable) {}
}
