/*
 * Translates low-level network exceptions into NetworkException subtypes, so callers can branch on
 * one hierarchy, and returns any other exception unchanged. HTTP errors also carry the parsed
 * error body, using a Gson instance taken from Koin unless one is passed in.
 */
package io.moj.mobile.module.utility.android.extension

import com.google.gson.Gson

import io.moj.mobile.module.utility.android.io.network.ErrorResponse
import io.moj.mobile.module.utility.android.io.network.NetworkException

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLPeerUnverifiedException

import retrofit2.HttpException

fun Exception.mapNetworkError(gson: Gson = getKoinInstance()): Exception {
    return when (this) {
        is SSLPeerUnverifiedException -> NetworkException.SSLPeerException(this)
        is SocketTimeoutException -> NetworkException.TimedOutException(this)
        is UnknownHostException -> NetworkException.ServerUnreachableException(this)
        is HttpException -> NetworkException.HttpCallException(
            this, ErrorResponse.fromJson(
                gson,
                response()?.errorBody()?.charStream()
            )
        )
        else -> this
    }
}
