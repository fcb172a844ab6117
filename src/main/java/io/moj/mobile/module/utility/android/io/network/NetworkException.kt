package io.moj.mobile.module.utility.android.io.network

import retrofit2.HttpException

/**
 * A network call that failed in one of the ways the screens tell apart; see mapNetworkError.
 */
sealed class NetworkException(cause: Throwable) : Exception(cause.message, cause) {

    /** The server's certificate could not be verified. */
    class SSLPeerException(cause: Throwable) : NetworkException(cause)

    /** The server did not answer in time. */
    class TimedOutException(cause: Throwable) : NetworkException(cause)

    /** The server's host could not be resolved, typically because there is no connection. */
    class ServerUnreachableException(cause: Throwable) : NetworkException(cause)

    /** The server answered with an HTTP error; errorResponse is its parsed body, if any. */
    class HttpCallException(
        val httpException: HttpException,
        val errorResponse: ErrorResponse?
    ) : NetworkException(httpException) {

        val code: Int get() = httpException.code()

        /** A 5xx status. */
        fun isServerError(): Boolean = code in 500..599
    }
}
