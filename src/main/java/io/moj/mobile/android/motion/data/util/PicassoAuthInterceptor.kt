package io.moj.mobile.android.motion.data.util

import io.moj.java.sdk.auth.Authenticator
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Lets Picasso load images that the image server only gives to a signed-in user: adds the access
 * token to each image request. With a null authenticator (image servers that need no sign-in)
 * requests go unchanged.
 */
class PicassoAuthInterceptor(authenticator: Authenticator?) : Interceptor {

    private val signer = ImageApiInterceptor(authenticator)

    override fun intercept(chain: Interceptor.Chain): Response = signer.intercept(chain)
}
