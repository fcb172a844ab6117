package io.moj.mobile.android.motion.helper

import android.content.Context
import io.moj.java.sdk.model.Mojio
import io.moj.mobile.android.motion.R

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
        // The resource flag says whether the checkbox is shown, so quick-accept mode is its
        // negation.
        return !context.resources.getBoolean(R.bool.sign_up_show_tos_checkbox)
    }

    fun isDataCollectionAndUseSupporting() = context.resources.getBoolean(R.bool.sign_up_show_dcu_checkbox)

    fun roadsideAssistanceOpenMapForScheduleRepair() =
        context.resources.getBoolean(R.bool.roadsides_assistance_open_map_for_schedule_repair)


    fun isRecallEnabled() = context.resources.getBoolean(R.bool.recall_enabled)

    fun isTowAlertEnabled() = context.resources.getBoolean(R.bool.tow_alert_enabled)

    /**
     * This reads the flavour flag for the insert-SIM onboarding screen. Nothing here inspects the
     * device itself.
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
       // FlavourManagerKt.
       return context.supportsRoadsideAssistance() || supportsRepairPal() || context.supportsParking() || context.supportOpis() || supportADAC()
    }

    fun supportPaymentMethods(): Boolean {
        return context.resources.getBoolean(R.bool.payment_enabled)
    }

    /**
     * Built once per FlavourManager, so lastKnownTMobileType is kept between calls on the same
     * instance.
     */
    val mojioBrandManager: MojioBrandManager by lazy {
        MojioBrandManager(context = context)
    }

    class MojioBrandManager(private val context: Context) {
        /**
         * Stays Undefined until detectTMobileBrandByImeis runs.
         */
        private var _lastKnownTMobileType: TMobileType = TMobileType.Undefined
        val lastKnownTMobileType: TMobileType
            get() = _lastKnownTMobileType

        /**
         * A null IMEI is never treated as MDI.
         */
        fun isMdiDevice(imei: String?): Boolean = imei?.isImeiTypeOf(MojioType.MDI) ?: false
        private fun isMetroDevice(imei: String?): Boolean = imei?.isImeiTypeOf(MojioType.METRO) ?: false
        private fun isTmusDevice(imei: String?): Boolean = imei?.isImeiTypeOf(MojioType.TMUS) ?: false

        private fun String.isImeiTypeOf(type: MojioType): Boolean {
            // An IMEI matches when it starts with any prefix in the type's string array. The array
            // is read again on every call.
            return context.resources?.getStringArray(type.tacs)?.any {
                this.startsWith(it)
            } ?: false
        }

        /**
         * Detects which T-Mobile brands the given IMEIs belong to and keeps the result
         * in [lastKnownTMobileType].
         */
        fun detectTMobileBrandByImeis(imeis: List<String>) : TMobileType {
            // An empty list, or IMEIs matching neither array, yields Undefined. For example, a
            // Metro IMEI then a TMUS IMEI gives MetroOnly and then TmusMetro.
            var type: TMobileType = TMobileType.Undefined
            imeis.forEach { imei ->
                when {
                    // Metro is tested first, so an IMEI matching both arrays counts as Metro.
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
            // Always overwritten, even with Undefined.
            _lastKnownTMobileType = type

            return type
        }


        /**
         * Detects which T-Mobile brands the IMEIs of the given Mojios belong to.
         */
        fun detectTMobileBrandByMojios(mojios: List<Mojio>): TMobileType = detectTMobileBrandByImeis(mojios.map {
            it.imei
        })


        fun onboardingContactSupport(imei: String?): Int {
            // Metro wins over TMUS. A null or unmatched IMEI gets the generic contact string.
            return if (isMetroDevice(imei)) R.string.onboarding_customer_support_contact_metro else if(isTmusDevice(imei)) R.string.onboarding_customer_support_contact_tmus else R.string.onboarding_customer_support_contact
        }
    }

    /**
     * tacs is the id of a string-array resource holding IMEI prefixes.
     */
    enum class MojioType(val tacs: Int) {
        MDI(R.array.mdi_imeis_in_range),
        METRO(R.array.metro_imeis_in_range),
        TMUS(R.array.tmus_imeis_in_range),
    }

    enum class TMobileType(val dnsResId: Int, val helpAndFeedback: Int) {
        TmusOnly(R.string.about_dns_url_tmus, R.string.customer_support_contact_tmus),
        MetroOnly(R.string.about_dns_url_metro, R.string.customer_support_contact_metro),
        /**
         * Zero is never a valid Android resource id, so TmusMetro has to be handled before
         * resolving these fields.
         */
        TmusMetro(0, 0),
        Undefined(R.string.about_dns_url, R.string.customer_support_contact),
    }
}
