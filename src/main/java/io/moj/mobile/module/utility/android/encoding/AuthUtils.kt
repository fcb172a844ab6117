package io.moj.mobile.module.utility.android.encoding

import android.util.Base64

object AuthUtils {

    /**
     * The value of an HTTP Basic Authorization header: "Basic " and base64("id:secret"), on one
     * line.
     */
    fun encodeForBasicAuthentication(id: String, secret: String): String {
        val credentials = "$id:$secret".toByteArray(Charsets.UTF_8)
        return "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP)
    }
}
