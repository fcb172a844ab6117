/*
 * Builds the base URLs the app calls for each backend environment, as extension functions on the
 * SDK's Environment. Branded environments choose their hosts by their MojioEnvironment constant.
 * String resources or stored preferences can replace the built host. Any other Environment gets a
 * host made from its own prefix. EnvironmentUtils maps environments to and from stored preference
 * keys and supplies the environment segment that the API and image hosts place after the brand
 * prefix.
 */
package io.moj.mobile.android.motion.util

import android.content.Context
import io.moj.java.sdk.Environment
import io.moj.java.sdk.MojioEnvironment
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.environment.BrandedMojioEnvironment
import io.moj.mobile.android.motion.data.preferences.Preference
import java.util.Locale

/**
 * Returns the services base URL. For branded PROD, PREPROD and STAGING, a non-empty override
 * string resource wins over the built host, while DEVELOP always uses the built host.
 */
fun Environment.servicesApiUrl(context: Context): String {
    // Non-branded environments put their prefix, followed by a dash, in front of the host
    val prefix = "${this.prefix}${if (this.prefix != null && this.prefix != "") "-" else ""}"
    return when (this) {
        is BrandedMojioEnvironment -> {
            when (this.mojioEnvironment) {
                MojioEnvironment.PROD -> {
                    if (context.getString(R.string.prod_override_services).isNotEmpty()) {
                        context.getString(R.string.prod_override_services)
                    } else
                        "https://${this.brandApiPrefix}phoenix-production-services.mobility-platform.example"
                }
                MojioEnvironment.PREPROD -> {
                    if (context.getString(R.string.preprod_override_services).isNotEmpty()) {
                        context.getString(R.string.preprod_override_services)
                    } else
                        "https://${this.brandApiPrefix}phoenix-fut-services.mobility-platform.example"
                }
                MojioEnvironment.STAGING -> {
                    if (context.getString(R.string.stg_override_services).isNotEmpty()) {
                        context.getString(R.string.stg_override_services)
                    } else
                        "https://${this.brandApiPrefix}phoenix-staging-services.mobility-platform.example"
                }
                MojioEnvironment.DEVELOP -> "https://${this.brandApiPrefix}phoenix-develop-services.mobility-platform.example"
                // CUSTOM comes only from the stored preference and becomes an empty string when
                // nothing is stored.
                MojioEnvironment.CUSTOM -> Preference.ENVIRONMENT_URL_SERVICE.getValue(context) ?: ""
            }
        }
        else -> "https://${prefix}services.mobility-platform.example"
    }
}

/**
 * Branded hosts join brandApiPrefix with buildUrlPrefix, so a PROD environment yields a host that
 * starts with brandApiPrefix followed by phoenix-production-api.
 */
fun Environment.xMojioApiUrl(context: Context): String {
    val prefix = "${this.prefix}${if (this.prefix != null && this.prefix != "") "-" else ""}"
    return when (this) {
        is BrandedMojioEnvironment -> {
            when (this.mojioEnvironment) {
                // A stored preference wins. Without one, the host uses the fixed motion-us-
                // segment plus phoenix-custom-, not the environment's own brandApiPrefix.
                MojioEnvironment.CUSTOM -> Preference.ENVIRONMENT_URL_SF_API.getValue(context) ?: String.format(Locale.US, "https://%sapi.mobility-platform.example", "motion-us-${EnvironmentUtils.buildUrlPrefix(this.mojioEnvironment)}")
                else -> String.format(Locale.US, "https://%sapi.mobility-platform.example", "${this.brandApiPrefix}${EnvironmentUtils.buildUrlPrefix(this.mojioEnvironment)}")
            }
        }
        else -> "https://${prefix}api.mobility-platform.example"
    }
}

/**
 * Uses the same host scheme as the API URL, with the images name in place of api.
 */
fun Environment.imagesApiUrl(context: Context): String {
    val prefix = "${this.prefix}${if (this.prefix != null && this.prefix != "") "-" else ""}"
    return when (this) {
        is BrandedMojioEnvironment -> {
            when (this.mojioEnvironment) {
                MojioEnvironment.CUSTOM -> Preference.ENVIRONMENT_URL_SF_API.getValue(context) ?: String.format(Locale.US, "https://%simages.mobility-platform.example", "motion-us-${EnvironmentUtils.buildUrlPrefix(this.mojioEnvironment)}")
                else -> {
                    val url = context.getString(R.string.stg_override_image)
                    // A non-empty override resource replaces the built images host for every
                    // branded environment other than CUSTOM.
                    if (url.isNullOrEmpty()) String.format(Locale.US, "https://%simages.mobility-platform.example", "${this.brandApiPrefix}${EnvironmentUtils.buildUrlPrefix(this.mojioEnvironment)}") else url
                }
            }
        }
        else -> "https://${prefix}images.mobility-platform.example"
    }
}

/**
 * Resolves the URL of a single image. Branded STAGING reads its own retrieval resource, other
 * branded environments read the production one, and non-branded environments have none.
 */
fun Environment.imagesRetrievalApiUrl(
        imageId: String?,
        context: Context
): String {
    val url = when (this) {
        is BrandedMojioEnvironment -> {
            when (this.mojioEnvironment) {
                MojioEnvironment.STAGING -> context.getString(R.string.stg_retrieval_image_api)
                else -> context.getString(R.string.prod_retrieval_image_api)
            }
        }
        else -> null
    }

    // With no retrieval URL, the id goes under the images path of imagesApiUrl. Otherwise the id
    // is appended directly to the resource value, with no separator added.
    return if (url.isNullOrEmpty())
        "${imagesApiUrl(context)}/images/${imageId}"
    else "$url${imageId}"
}

/**
 * These third-party hosts are fixed and do not vary with the environment.
 */
val Environment.dataOneApiUrl: String
    get() = "https://api.dataonesoftware.com"
val Environment.fuelApiUrl: String
    get() = "https://api.fuelapi.com"
val Environment.opisApiUrl: String
    get() = "https://services.opisnet.com/RealtimePriceService/RealtimePriceServicePlus.asmx/"

/**
 * Stateless helpers. A key from getKey round-trips through fromKey because both use the constant's
 * name.
 */
object EnvironmentUtils {

    /** Used when nothing valid is stored. */
    private val DEFAULT_ENVIRONMENT = MojioEnvironment.PROD

    /**
     * The environment stored under a key made by [getKey]; null for a missing or unknown key.
     */
    fun fromKey(context: Context, key: String?): BrandedMojioEnvironment? {
        // The key must match a constant name exactly, so a null, empty or differently cased key
        // yields null.
        val environment = MojioEnvironment.values().firstOrNull { it.name == key } ?: return null
        return BrandedMojioEnvironment(context, environment)
    }

    /** The given environment, or the default one when there is none. */
    fun resolve(context: Context, environment: BrandedMojioEnvironment?): BrandedMojioEnvironment =
        environment ?: BrandedMojioEnvironment(context, DEFAULT_ENVIRONMENT)

    /** The key stored in the ENVIRONMENT preference: the environment's constant name. */
    fun getKey(environment: BrandedMojioEnvironment): String = environment.mojioEnvironment.name

    /** The environment part of the branded host names, e.g. "phoenix-staging-". */
    fun buildUrlPrefix(environment: MojioEnvironment): String = "phoenix-" + when (environment) {
        // The when expression must cover every constant, so a new MojioEnvironment value fails to
        // compile here until it is handled. PREPROD maps to fut, matching the services host.
        MojioEnvironment.PROD -> "production"
        MojioEnvironment.PREPROD -> "fut"
        MojioEnvironment.STAGING -> "staging"
        MojioEnvironment.DEVELOP -> "develop"
        MojioEnvironment.CUSTOM -> "custom"
    } + "-"
}
