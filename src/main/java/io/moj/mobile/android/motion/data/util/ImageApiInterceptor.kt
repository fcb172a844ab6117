package io.moj.mobile.android.motion.data.util

import io.moj.java.sdk.auth.Authenticator
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Signs image API requests with the user's access token ("Authorization: Bearer ..."). The image
 * API has its own HTTP client, without the SDK's signing, so this does it. A request that already
 * has an Authorization header, or made while signed out, goes as it is.
 */
class ImageApiInterceptor(private val authenticator: Authenticator?) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val token = authenticator?.accessToken?.accessToken
        if (token == null || request.header(HEADER_AUTHORIZATION) != null) {
            return chain.proceed(request)
        }
        return chain.proceed(request.newBuilder().header(HEADER_AUTHORIZATION, "Bearer $token").build())
    }

    companion object {
        const val HEADER_AUTHORIZATION = "Authorization"
    }
}
