/*
 * Test environment whose ten endpoint getters all return the one configurable url as a string.
 * Versioned getters ignore their version argument, so all of these endpoints resolve to the same
 * address.
 */
package io.moj.mobile.android.motion.ui.settings.account

import android.content.Context

import io.moj.java.sdk.MojioEnvironment
import io.moj.mobile.android.motion.data.environment.BrandedMojioEnvironment

import okhttp3.HttpUrl

class TestBrandedMojioEnvironment(context: Context, mojioEnvironment: MojioEnvironment) :
    BrandedMojioEnvironment(context, mojioEnvironment) {

    /**
     * Must be set before any getter is used, because while it is null, toString on it yields the
     * text "null".
     */
    var url: HttpUrl? = null

    override fun getAccountsUrl(): String {
        return url.toString()
    }

    override fun getPasswordRecoveryUrl(): String {
        return url.toString()
    }

    override fun getApiUrl(): String {
        return url.toString()
    }

    override fun getApiUrl(version: Int): String {
        return url.toString()
    }

    override fun getPushUrl(): String {
        return url.toString()
    }

    override fun getPushUrl(version: Int): String {
        return url.toString()
    }

    override fun getMyMojioUrl(): String {
        return url.toString()
    }

    override fun getPrefix(): String {
        return url.toString()
    }

    override fun getWsUrl(): String {
        return url.toString()
    }

    override fun getWsUrl(version: Int): String {
        return url.toString()
    }
}
