/*
 * Holds what the API tests share: an Authenticator that keeps one access token in memory, a Gson
 * set up like the app's, and a factory for the app's client. appClient points the CUSTOM
 * environment at the given Backend first and only then builds the environment and client, so every
 * request goes to that backend. The same authenticator can be passed in and read back, which is
 * how tests check whether a sign-in stored a token.
 */
package io.moj.mobile.android.motion.data.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import io.moj.java.sdk.MojioEnvironment
import io.moj.java.sdk.auth.AccessToken
import io.moj.java.sdk.auth.Authenticator
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.environment.BrandedMojioEnvironment
import io.moj.mobile.android.motion.data.gson.SosContactArrayJsonDeserializer
import io.moj.mobile.android.motion.data.model.sos.SosContact
import io.moj.mobile.android.motion.util.gson.GsonRequired
import io.moj.mobile.android.motion.util.gson.GsonRequiredDeserializer
import org.robolectric.RuntimeEnvironment

/** Keeps the signed-in user's token in memory, as MojioAuthenticator keeps it in the account. */
class MemoryAuthenticator : Authenticator {
    /**
     * Volatile so a token set on one thread, such as an HTTP worker, is seen by reads on another
     * without locking.
     */
    @Volatile
    private var token: AccessToken? = null

    override fun getAccessToken(): AccessToken? = token

    override fun setAccessToken(accessToken: AccessToken?) {
        token = accessToken
    }

    override fun invalidateAccessToken(accessToken: AccessToken?) {
        // Clears only when the invalidated token equals the one held, so invalidating an older
        // token leaves a newer one in place; with nothing held, nothing changes.
        if (token == accessToken) token = null
    }
}

/** The app's Gson, configured as di/AppModule does. */
fun appGson(): Gson = GsonBuilder()
    .registerTypeAdapter(Array<SosContact>::class.java, SosContactArrayJsonDeserializer())
    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    .create()
    .run { newBuilder().registerTypeHierarchyAdapter(GsonRequired::class.java, GsonRequiredDeserializer(this)).create() }

/** The app's MojioClient in the CUSTOM environment, after the backend was set as that environment. */
fun appClient(backend: Backend, authenticator: Authenticator = MemoryAuthenticator()): MojioClient {
    val context = RuntimeEnvironment.getApplication()
    // Must come before BrandedMojioEnvironment is built, so that the CUSTOM environment resolves
    // to this backend's URLs rather than to whatever was stored before.
    backend.pointAppAt(context)
    return MojioClient.Builder("motion-test", "motion-test-secret")
        .environment(BrandedMojioEnvironment(context, MojioEnvironment.CUSTOM))
        .authenticator(authenticator)
        .gson(appGson())
        .userAgent("Motion/test")
        .build()
}
