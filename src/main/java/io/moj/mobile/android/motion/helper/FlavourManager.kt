/*
 * Reads per-flavour resource values (booleans, strings, integers and string arrays) so the app can
 * decide at runtime which features and contact details apply. FlavourManager wraps a Context and
 * exposes most flags as methods, while top-level Context extensions read further flags directly
 * without needing a FlavourManager. The nested MojioBrandManager is created lazily and classifies
 * IMEIs by prefix-matching them against the arrays that MojioType points to. It also remembers the
 * last TMobileType it detected. showWiFiAdditionalFeatures reaches back through Koin to the
 * FlavourManager, so that FlavourManager must be registered before the extension is called.
 */
package io.moj.mobile.android.motion.helper

import android.content.Context
import io.moj.java.sdk.model.Mojio
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.util.extension.getApp
import org.koin.android.ext.android.getKoin

/**
 * The app having different state in different flavours.
 * Here you can check the difference in runtime between
 * them.
 *
 */
class FlavourManager(private val context: Context) {

    /**
     * Returns true when the flavour doesn't show the Terms Of Service checkbox on sign-up.
     */
    fun isTermsOfServiceQuickAcceptMode(): Boolean {
        // The flag is inverted, so a flavour that shows the checkbox is not in quick-accept mode.
        return !context.resources.getBoolean(R.bool.sign_up_show_tos_checkbox)
    }

    /**
     * Unlike the Terms Of Service check above, this returns the checkbox flag as is.
     */
    fun isDataCollectionAndUseSupporting() = context.resources.getBoolean(R.bool.sign_up_show_dcu_checkbox)

    fun roadsideAssistanceOpenMapForScheduleRepair() =
        context.resources.getBoolean(R.bool.roadsides_assistance_open_map_for_schedule_repair)


    fun isRecallEnabled() = context.resources.getBoolean(R.bool.recall_enabled)

    fun isTowAlertEnabled() = context.resources.getBoolean(R.bool.tow_alert_enabled)

    /**
     * Only the onboarding_show_insert_sim_screen flag is read here, and no IMEI or device is
     * inspected.
     */
    fun isZTEDevice()  = context.resources.getBoolean(R.bool.onboarding_show_insert_sim_screen)

    fun supportsRoadsideAssistanceDigitalExperience(): Boolean {
        return  context.resources.getBoolean(R.bool.allstate_roadsides_assistance_digital_enabled)
    }

    fun supportsRepairPal(): Boolean {
        return  context.resources.getBoolean(R.bool.repairpal_enabled)
    }

    fun supportsThirdPartyApps(): Boolean {
        return context.resources.getBoolean(R.bool.third_party_apps_enabled)
    }

    fun isSignUpShowSubtitle(): Boolean {
        return context.resources.getBoolean(R.bool.sign_up_show_subtitle)
    }

    fun supportAlexa(): Boolean {
        return context.resources.getBoolean(R.bool.alexa_enabled)
    }

    fun supportADAC(): Boolean {
        return context.resources.getBoolean(R.bool.adac_enabled)
    }


    fun supportServices(): Boolean {
       // True if any one service is enabled. Three of these checks are Context extensions from
       // this file.
       return context.supportsRoadsideAssistance() || supportsRepairPal() || context.supportsParking() || context.supportOpis() || supportADAC()
    }

    fun supportPaymentMethods(): Boolean {
        return context.resources.getBoolean(R.bool.payment_enabled)
    }

    /**
     * Built on first access and then reused, so the lastKnownTMobileType it stores lasts as long
     * as this FlavourManager.
     */
    val mojioBrandManager: MojioBrandManager by lazy {
        MojioBrandManager(context = context)
    }

    class MojioBrandManager(private val context: Context) {
        /**
         * Starts as Undefined and changes only inside detectTMobileBrandByImeis, which
         * detectTMobileBrandByMojios also calls.
         */
        private var _lastKnownTMobileType: TMobileType = TMobileType.Undefined
        val lastKnownTMobileType: TMobileType
            get() = _lastKnownTMobileType

        /**
         * A null IMEI returns false without reading any resources.
         */
        fun isMdiDevice(imei: String?): Boolean = imei?.isImeiTypeOf(MojioType.MDI) ?: false
        private fun isMetroDevice(imei: String?): Boolean = imei?.isImeiTypeOf(MojioType.METRO) ?: false
        private fun isTmusDevice(imei: String?): Boolean = imei?.isImeiTypeOf(MojioType.TMUS) ?: false

        /**
         * Matches when the IMEI starts with any entry of the type's array; for example, an entry
         * "3512" matches "351200000000000", and an empty array gives false.
         */
        private fun String.isImeiTypeOf(type: MojioType): Boolean {
            return context.resources?.getStringArray(type.tacs)?.any {
                this.startsWith(it)
            } ?: false
        }

        /**
         * Detects which T-Mobile brands the given IMEIs belong to and keeps the result
         * in [lastKnownTMobileType].
         */
        fun detectTMobileBrandByImeis(imeis: List<String>) : TMobileType {
            // The type only moves toward TmusMetro. For example, a METRO IMEI then a TMUS IMEI
            // goes Undefined, then MetroOnly, then TmusMetro. An IMEI matching neither array
            // leaves the type unchanged, and an empty list gives Undefined.
            var type: TMobileType = TMobileType.Undefined
            imeis.forEach { imei ->
                when {
                    // METRO is tested first, so an IMEI found in both arrays counts only as METRO.
                    imei.isImeiTypeOf(MojioType.METRO) ->   type = when (type) {
                        TMobileType.TmusOnly, TMobileType.TmusMetro -> TMobileType.TmusMetro
                        else -> TMobileType.MetroOnly
                    }
                    imei.isImeiTypeOf(MojioType.TMUS) ->   type = when (type) {
                        TMobileType.MetroOnly, TMobileType.TmusMetro -> TMobileType.TmusMetro
                        else -> TMobileType.TmusOnly
                    }
                }
            }
            // Overwritten on every call, even with Undefined when nothing matched.
            _lastKnownTMobileType = type

            return type
        }


        /**
         * Detects which T-Mobile brands the IMEIs of the given Mojios belong to.
         */
        fun detectTMobileBrandByMojios(mojios: List<Mojio>): TMobileType = detectTMobileBrandByImeis(mojios.map {
            // IMEIs are taken in list order, and the result is stored just as in
            // detectTMobileBrandByImeis.
            it.imei
        })


        fun onboardingContactSupport(imei: String?): Int {
            // Returns a string resource ID, not text. METRO wins over TMUS, and a null or
            // unmatched IMEI gets the generic contact string.
            return if (isMetroDevice(imei)) R.string.onboarding_customer_support_contact_metro else if(isTmusDevice(imei)) R.string.onboarding_customer_support_contact_tmus else R.string.onboarding_customer_support_contact
        }
    }

    /**
     * tacs is a string-array resource ID whose entries are the IMEI prefixes used by isImeiTypeOf.
     */
    enum class MojioType(val tacs: Int) {
        MDI(R.array.mdi_imeis_in_range),
        METRO(R.array.metro_imeis_in_range),
        TMUS(R.array.tmus_imeis_in_range),
    }

    /**
     * Each value pairs a string resource ID for the DNS URL with one for the help and feedback
     * contact.
     */
    enum class TMobileType(val dnsResId: Int, val helpAndFeedback: Int) {
        TmusOnly(R.string.about_dns_url_tmus, R.string.customer_support_contact_tmus),
        MetroOnly(R.string.about_dns_url_metro, R.string.customer_support_contact_metro),
        TmusMetro(0, 0),
        Undefined(R.string.about_dns_url, R.string.customer_support_contact),
    }
}

/**
 * This extension and supportsParking and supportOpis below are also combined by
 * FlavourManager.supportServices.
 */
fun Context.supportsRoadsideAssistance(): Boolean =
    resources.getBoolean(R.bool.roadsides_assistance_enabled)

fun Context.supportsParking(): Boolean =
    resources.getBoolean(R.bool.parking_enabled)

val Context.isGloveboxAuthenticationEnabled: Boolean
    get() = resources.getBoolean(R.bool.glovebox_authentication_enabled)

/**
 * On when the flavour string is non-empty and the Mojio is not an MDI device. With a null mojio,
 * isMdiDevice returns false, so only the string decides. Resolving FlavourManager through Koin
 * throws if none is registered.
 */
fun Context.showWiFiAdditionalFeatures(mojio: Mojio? = null): Boolean {
    val value = resources.getString(R.string.show_wifi_additional_features)
    return value.isNotEmpty() && !getApp().getKoin().get<FlavourManager>().mojioBrandManager.isMdiDevice(mojio?.imei)
}

/**
 * Only emptiness matters here, and the string's content is otherwise ignored.
 */
fun Context.showWiFiAccountSettingsUrl(): Boolean {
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
 * Both conditions must hold. For example, if mojios_to_sync were 5, a count of 4 allows adding,
 * while 5 or null does not.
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

/**
 * Despite the RPM name, this reads the show_trip_max_engine_speed flag.
 */
val Context.isEngineRPMEnabled: Boolean
    get() = resources.getBoolean(R.bool.show_trip_max_engine_speed)

fun Context.showAverageSpeedOnTripDetails(): Boolean =
    resources.getBoolean(R.bool.show_average_speed_on_trip_details)

/**
 * The property name is kept as spelled, and it reads show_trip_max_speed.
 */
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

/**
 * Returned straight from resources, and isApptentiveEnabled is not checked first.
 * apptentiveSignature below behaves the same way.
 */
fun Context.apptentiveKey(): String =
    resources.getString(R.string.apptentive_key)

fun Context.apptentiveSignature(): String =
    resources.getString(R.string.apptentive_signature)
