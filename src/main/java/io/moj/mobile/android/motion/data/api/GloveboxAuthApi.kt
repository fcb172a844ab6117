package io.moj.mobile.android.motion.data.api

import io.moj.mobile.android.motion.data.model.GloveboxAuthentication
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Glovebox sign-in checks, on the accounts host.
 */
interface GloveboxAuthApi {

    /**
     * Checks the signed-in user's password before the glovebox opens: 200 when it is right, 400
     * when it is not.
     */
    @POST("glovebox/authentication")
    fun authenticate(@Body authentication: GloveboxAuthentication): Call<Void>
}
