package io.moj.mobile.android.motion.data.model.allstate.enums

import com.google.gson.annotations.SerializedName
import io.moj.mobile.android.motion.R

/**
 * The kinds of roadside help. Gson reads and writes each one by its server name ("TOW", ...).
 *
 * @param displayedNameResId the name shown for the service
 */
enum class AllstateServiceType(val displayedNameResId: Int) {
    @SerializedName("TOW")
    TOW(R.string.ra_towing_fragment_title),

    @SerializedName("FLAT_TIRE")
    FLAT_TIRE(R.string.ra_flat_tire_fragment_title),

    @SerializedName("JUMP_START")
    JUMP_START(R.string.ra_jumpstart_fragment_title),

    @SerializedName("LOCKOUT")
    LOCKOUT(R.string.ra_lockout_fragment_title),

    @SerializedName("FUEL_DELIVERY")
    FUEL_DELIVERY(R.string.ra_fuel_fragment_title);

    /**
     * The value a request carries for this service. The request's serviceType is typed, and Gson
     * writes it by the server name above, so this is the constant itself.
     */
    val serverString: AllstateServiceType
        get() = this
}
