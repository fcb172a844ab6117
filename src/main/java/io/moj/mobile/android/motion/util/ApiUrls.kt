package io.moj.mobile.android.motion.util

import android.content.Context
import io.moj.java.sdk.Environment
import io.moj.java.sdk.MojioEnvironment
import io.moj.mobile.android.motion.data.environment.BrandedMojioEnvironment
import io.moj.mobile.android.motion.data.preferences.Preference

/*
 * The base URLs of the app's own and partner APIs, callable both as `environment.x(...)` and as
 * `x(environment, ...)`.
 */

fun servicesApiUrl(environment: Environment, context: Context): String = environment.servicesApiUrl(context)

fun xMojioApiUrl(environment: Environment, context: Context): String = environment.xMojioApiUrl(context)

fun imagesApiUrl(environment: Environment, context: Context): String = environment.imagesApiUrl(context)

/** DataOne's VIN decoder; in the CUSTOM environment it is served by the services host. */
fun Environment.getDataOneApiUrl(): String = customPartnerUrl("") ?: dataOneApiUrl

/** Fuel API (vehicle images); in the CUSTOM environment it is served by the services host. */
fun Environment.getFuelApiUrl(): String = customPartnerUrl("") ?: fuelApiUrl

/** OPIS gas prices; in the CUSTOM environment it is served by the services host, same path. */
fun Environment.getOpisApiUrl(): String = customPartnerUrl(OPIS_PATH) ?: opisApiUrl

@JvmName("dataOneApiUrlOf")
fun getDataOneApiUrl(environment: Environment): String = environment.getDataOneApiUrl()

@JvmName("fuelApiUrlOf")
fun getFuelApiUrl(environment: Environment): String = environment.getFuelApiUrl()

@JvmName("opisApiUrlOf")
fun getOpisApiUrl(environment: Environment): String = environment.getOpisApiUrl()

private const val OPIS_PATH = "/RealtimePriceService/RealtimePriceServicePlus.asmx/"

/**
 * For the CUSTOM environment, the stored services URL (ENVIRONMENT_URL_SERVICE) followed by the
 * partner's path; null for every other environment or when no URL is stored.
 */
private fun Environment.customPartnerUrl(path: String): String? {
    if (this !is BrandedMojioEnvironment || mojioEnvironment != MojioEnvironment.CUSTOM) return null
    val host = Preference.ENVIRONMENT_URL_SERVICE.getValue(context)?.trimEnd('/')
    return if (host.isNullOrEmpty()) null else host + path
}
