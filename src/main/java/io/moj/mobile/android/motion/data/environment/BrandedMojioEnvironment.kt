/*
 * Builds the service URLs that the SDK's Environment interface asks for, from a MojioEnvironment
 * value and Android string resources. For PROD, PREPROD and STAGING, the accounts, API and push
 * getters first check a per-environment override string resource and use it when it is non-empty.
 * CUSTOM reads URLs stored in preferences, and the remaining cases fill a host format with
 * brandApiPrefix followed by buildUrlPrefix. Getters without a version delegate with version 2,
 * and the password recovery URL is derived from the accounts URL, so changes to getAccountsUrl
 * carry over to it.
 */
package io.moj.mobile.android.motion.data.environment

import android.content.Context
import io.moj.java.sdk.Environment
import io.moj.java.sdk.MojioEnvironment
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.preferences.Preference
import java.util.Locale

open class BrandedMojioEnvironment(val context: Context, val mojioEnvironment: MojioEnvironment) : Environment {

    /**
     * Read once at construction and placed before the environment segment in every generated host,
     * so an empty resource leaves only that segment.
     */
    val brandApiPrefix: String = context.getString(R.string.environment_mojio_api_prefix)

    // Identity host format; %s takes the brand and environment prefix
    private val accountsUrlFormat: String = "$SCHEME%s$FORMAT_ACCOUNTS_HOSTNAME"

    /**
     * An empty override resource counts as no override, so the chain falls through to the
     * generated host. In CUSTOM a missing preference yields an empty string rather than null.
     */
    override fun getAccountsUrl(): String =
        if (mojioEnvironment == MojioEnvironment.PROD && context.getString(R.string.prod_override_identity).isNotEmpty()) {
            context.getString(R.string.prod_override_identity)
        } else if (mojioEnvironment == MojioEnvironment.PREPROD && context.getString(R.string.preprod_override_identity).isNotEmpty()) {
            context.getString(R.string.preprod_override_identity)
        } else if (mojioEnvironment == MojioEnvironment.STAGING && context.getString(R.string.stg_override_identity).isNotEmpty()) {
            context.getString(R.string.stg_override_identity)
        } else if (mojioEnvironment == MojioEnvironment.CUSTOM) {
            Preference.ENVIRONMENT_URL_IDENTITY.getValue(context) ?: ""
        } else {
            String.format(Locale.US, accountsUrlFormat, brandApiPrefix + buildUrlPrefix())
        }

    /**
     * Appends the path to whatever getAccountsUrl returns, including an override or an empty
     * CUSTOM value.
     */
    override fun getPasswordRecoveryUrl(): String = "${getAccountsUrl()}$PATH_FORGOT_PASSWORD"

    /**
     * Overrides get "/v" plus the version appended, so version 2 adds "/v2". In CUSTOM only
     * version 1 selects the V1 preference, every other version reads the legacy preference, and no
     * version suffix is added.
     */
    override fun getApiUrl(version: Int): String =
        if (mojioEnvironment == MojioEnvironment.PROD && context.getString(R.string.prod_override_api).isNotEmpty()) {
            context.getString(R.string.prod_override_api) + "/v$version"
        } else if (mojioEnvironment == MojioEnvironment.PREPROD && context.getString(R.string.preprod_override_api).isNotEmpty()) {
            context.getString(R.string.preprod_override_api) + "/v$version"
        } else if (mojioEnvironment == MojioEnvironment.STAGING && context.getString(R.string.stg_override_api).isNotEmpty()) {
            context.getString(R.string.stg_override_api) + "/v$version"
        } else if (mojioEnvironment == MojioEnvironment.CUSTOM) {
            if (version == 1) Preference.ENVIRONMENT_URL_V1_API.getValue(context) ?: ""
            else Preference.ENVIRONMENT_URL_LEGACY_API.getValue(context) ?: ""
        } else String.format(Locale.US, FORMAT_API_HOSTNAME, brandApiPrefix + buildUrlPrefix(), version)

    override fun getApiUrl(): String = getApiUrl(DEFAULT_VERSION)

    /**
     * Same override order as getApiUrl. The CUSTOM branch returns the stored push URL for every
     * version.
     */
    override fun getPushUrl(version: Int): String =
        if (mojioEnvironment == MojioEnvironment.PROD && context.getString(R.string.prod_override_push).isNotEmpty()) {
            context.getString(R.string.prod_override_push) + "/v$version"
        } else if (mojioEnvironment == MojioEnvironment.PREPROD && context.getString(R.string.preprod_override_push).isNotEmpty()) {
            context.getString(R.string.preprod_override_push) + "/v$version"
        } else if (mojioEnvironment == MojioEnvironment.STAGING && context.getString(R.string.stg_override_push).isNotEmpty()) {
            context.getString(R.string.stg_override_push) + "/v$version"
        } else if (mojioEnvironment == MojioEnvironment.CUSTOM) {
            Preference.ENVIRONMENT_URL_PUSH.getValue(context) ?: ""
        } else String.format(Locale.US, FORMAT_PUSH_HOSTNAME, brandApiPrefix + buildUrlPrefix(), version)

    override fun getPushUrl(): String = getPushUrl(DEFAULT_VERSION)

    @Deprecated("Unused")
    override fun getMyMojioUrl(): String =
        when (mojioEnvironment) {
            MojioEnvironment.PROD,
            MojioEnvironment.PREPROD,
            MojioEnvironment.STAGING -> {
                String.format(Locale.US, FORMAT_MY_MOJIO_HOSTNAME, brandApiPrefix + buildUrlPrefix())
            }
            else -> {
                String.format(Locale.US, FORMAT_MY_MOJIO_HOSTNAME, buildUrlPrefix())
            }
        }

    override fun getPrefix(): String = mojioEnvironment.prefix

    /**
     * Unlike the accounts, API and push getters, this one consults no override resources. DEVELOP,
     * the only case that reaches else, is formatted without brandApiPrefix, so version 2 fills the
     * format with just "phoenix-develop-" and 2.
     */
    override fun getWsUrl(version: Int): String {
        return when (mojioEnvironment) {
            MojioEnvironment.PROD,
            MojioEnvironment.PREPROD,
            MojioEnvironment.STAGING -> {
                String.format(Locale.US, FORMAT_WSS_API_HOSTNAME, brandApiPrefix + buildUrlPrefix(), version)
            }
            MojioEnvironment.CUSTOM -> {
                Preference.ENVIRONMENT_URL_WEBSOCKET.getValue(context) ?: ""
            }
            else -> {
                String.format(Locale.US, FORMAT_WSS_API_HOSTNAME, buildUrlPrefix(), version)
            }
        }
    }

    override fun getWsUrl() = getWsUrl(DEFAULT_VERSION)

    /**
     * The when covers all five environments, so adding one needs a new branch here. For example,
     * STAGING yields "phoenix-staging-", which callers append after brandApiPrefix before
     * formatting.
     */
    private fun buildUrlPrefix(): String = "phoenix-" + when (mojioEnvironment) {
        MojioEnvironment.PROD -> "production"
        MojioEnvironment.PREPROD -> "fut"
        MojioEnvironment.STAGING -> "staging"
        MojioEnvironment.DEVELOP -> "develop"
        MojioEnvironment.CUSTOM -> "custom"
    } + "-"

    companion object {

        /**
         * key must exactly match a MojioEnvironment constant name, otherwise the enum valueOf
         * throws IllegalArgumentException.
         */
        fun valueOf(context: Context, key: String): BrandedMojioEnvironment = BrandedMojioEnvironment(context, MojioEnvironment.valueOf(key))

        /**
         * Used by every getter that takes no version.
         */
        private const val DEFAULT_VERSION = 2

        private const val SCHEME: String = "https://"
        private const val WSS = "wss://"

        private const val PATH_FORGOT_PASSWORD = "/account/forgot-password"

        private const val FORMAT_API_HOSTNAME: String = "$SCHEME%sapi.moj.io/v%d"
        private const val FORMAT_WSS_API_HOSTNAME = "$WSS%sapi.moj.io/v%d"
        private const val FORMAT_MY_MOJIO_HOSTNAME: String = "$SCHEME%smy.moj.io"
        private const val FORMAT_PUSH_HOSTNAME: String = "$SCHEME%spush.moj.io/v%d"

        private const val FORMAT_ACCOUNTS_HOSTNAME: String = "identity.moj.io"
    }
}
