package io.moj.mobile.android.motion.data.callback

import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.BaseFragment
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Response

/**
 * Callback of a request made by a screen. Successes and client errors go to the subclass, which
 * hands them to its listener. Server errors and network failures are shown by the fragment's
 * error dialogs, which offer to retry the request under [requestCode]; [isUserTriggered] tells
 * them whether the user started the request (and so waits for it). A timeout is also tracked as
 * [timeoutEvent].
 */
abstract class BaseCallback<T>(
    private val fragment: BaseFragment,
    protected val requestCode: Int,
    protected val isUserTriggered: Boolean = false,
    private val timeoutEvent: Event = Event.TIMEOUT
) : LoggingCallback<T>(fragment.context, fragment.javaClass.simpleName), ApiResponseHandler<T> {

    override fun onCallbackResponse(call: Call<T>, response: Response<T>) {
        when {
            response.isSuccessful -> onResponseSuccess(call, response)
            response.code() >= HTTP_SERVER_ERROR -> onResponseServerError(call, response)
            else -> onResponseError(call, response)
        }
    }

    override fun onCallbackFailure(call: Call<T>, t: Throwable) {
        // A call cancelled by its screen is no failure to report.
        if (call.isCanceled) {
            return
        }
        if (t is SocketTimeoutException) {
            fragment.trackEvent(timeoutEvent)
        }
        onResponseFailure(call, t)
    }

    /**
     * A 5xx response. By default the fragment offers to retry it.
     */
    open fun onResponseServerError(call: Call<T>, response: Response<T>) {
        if (fragment.isAdded) {
            fragment.dialogHelper?.showRetryError(isUserTriggered, requestCode)
        }
    }

    /**
     * No response at all. By default the fragment shows its network error, with a retry.
     */
    open fun onResponseFailure(call: Call<T>, t: Throwable) {
        if (fragment.isAdded) {
            fragment.dialogHelper?.showNetworkError(isUserTriggered, requestCode)
        }
    }

    companion object {
        private const val HTTP_SERVER_ERROR = 500
    }
}
