package io.moj.mobile.android.motion.data.callback

import io.moj.mobile.android.motion.App
import retrofit2.Callback

/**
 * Persists the response body as it is (through the writer registered for its type) and then calls
 * through to [callback]. With [isUserTriggered], [onBackground] runs on the body off the main
 * thread before it is written.
 */
open class DataPersistingCallback<T>(app: App?, callback: Callback<T>?, isUserTriggered: Boolean = false) :
    DataCallback<T, T>(app, callback, isUserTriggered) {

    /**
     * Persists without a callback of its own; the request is logged under [name].
     */
    constructor(app: App?, screenName: String?, name: String) :
        this(app, EmptyCallback<T>(app, screenName, name))

    override fun onTransform(rawResponseBody: T): T = rawResponseBody

    companion object {

        /**
         * Persists the response of a request before [callback] gets it.
         */
        @JvmStatic
        fun <T> wrap(app: App?, callback: Callback<T>?): DataPersistingCallback<T> =
            DataPersistingCallback(app, callback)
    }
}
