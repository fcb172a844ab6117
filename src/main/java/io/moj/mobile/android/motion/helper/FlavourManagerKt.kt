@file:JvmName("FlavourManagerKt")

package io.moj.mobile.android.motion.helper

import android.content.Context
import io.moj.java.sdk.model.Mojio
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.util.extension.getApp
import org.koin.android.ext.android.getKoin

fun Context.supportsRoadsideAssistance(): Boolean =
    resources.getBoolean(R.bool.roadsides_assistance_enabled)

fun Context.supportsParking(): Boolean =
    resources.getBoolean(R.bool.parking_enabled)

val Context.isGloveboxAuthenticationEnabled: Boolean
    get() = resources.getBoolean(R.bool.glovebox_authentication_enabled)

/**
 * An empty string resource turns the feature off for the flavour. Otherwise it is shown unless the
 * Mojio's IMEI is MDI. A null Mojio or IMEI counts as non-MDI, so the features are shown.
 */
fun Context.showWiFiAdditionalFeatures(mojio: Mojio? = null): Boolean {
    val value = resources.getString(R.string.show_wifi_additional_features)
    // FlavourManager comes from the Koin container of the app.
    return value.isNotEmpty() && !getApp().getKoin().get<FlavourManager>().mojioBrandManager.isMdiDevice(mojio?.imei)
}

fun Context.showWiFiAccountSettingsUrl(): Boolean {
    // Any non-empty string enables the URL.
    return resources.getString(R.string.show_wifi_account_settings).isNotEmpty()
}

fun Context.supportOpis(): Boolean =
    resources.getBoolean(R.bool.opis_enabled)

fun Context.supportDriverScoring(): Boolean =
    resources.getBoolean(R.bool.driver_scoring_enabled)

fun Context.supportsFuelApi(): Boolean =
    resources.getBoolean(R.bool.fuel_api_enabled)

val Context.isIgnoreDtcEnabled: Boolean
    get() = resources.getBoolean(R.bool.ignore_dtc_enabled)

fun Context.showWifiDataConsumptionExplanation(): Boolean =
    resources.getBoolean(R.bool.show_wifi_data_consumption_explanation)

fun Context.hasWifiHotspot(): Boolean =
    resources.getBoolean(R.bool.wifi_hotspot_enabled)

/**
 * True only when onboarding is on and the device count is known and below mojios_to_sync. For
 * example, with a limit of 5, a count of 3 gives true, while 5 or null gives false.
 */
fun Context.allowAddingDevice(numberOfDevices: Int?) =
    isOnboardingEnabled && isBelowMaxDevicesAllowance(numberOfDevices)

/**
 * Returns true if the flavour allows onboarding new Mojios.
 */
val Context.isOnboardingEnabled: Boolean
    get() = resources.getBoolean(R.bool.onboarding_enabled)

/**
 * Returns true while the number of devices is known and below the sync limit.
 */
fun Context.isBelowMaxDevicesAllowance(amountOfDevices: Int?): Boolean =
    amountOfDevices != null && amountOfDevices < resources.getInteger(R.integer.mojios_to_sync)

val Context.isMenuDevicesEnabled: Boolean
    get() = resources.getBoolean(R.bool.nav_devices_enabled)

val Context.isBrowseFaqEnabled: Boolean
    get() = resources.getBoolean(R.bool.nav_browse_faqs_enabled)

val Context.isEngineRPMEnabled: Boolean
    get() = resources.getBoolean(R.bool.show_trip_max_engine_speed)

fun Context.showAverageSpeedOnTripDetails(): Boolean =
    resources.getBoolean(R.bool.show_average_speed_on_trip_details)

val Context.isMaxSpeedEbabled: Boolean
    get() = resources.getBoolean(R.bool.show_trip_max_speed)

val Context.isFuelEfficiencyEnabled: Boolean
    get() = resources.getBoolean(R.bool.show_trip_fuel_efficiency)

fun Context.shouldShowAccountInformation(): Boolean =
    resources.getBoolean(R.bool.show_account_information)

fun Context.shouldAskForUserPhoneOnSignUp(): Boolean =
    resources.getBoolean(R.bool.sign_up_phone_number_required)

fun Context.streetViewEnabled(): Boolean =
    resources.getBoolean(R.bool.street_view_enabled)

val Context.isApptentiveEnabled: Boolean
    get() = resources.getBoolean(R.bool.apptentive_enabled)

fun Context.apptentiveKey(): String =
    resources.getString(R.string.apptentive_key)

fun Context.apptentiveSignature(): String =
    resources.getString(R.string.apptentive_signature)
