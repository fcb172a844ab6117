package io.moj.mobile.android.motion.data.model.repairpal

import java.io.Serializable

/**
 * What RepairPal says about a diagnostic trouble code, with the repairs that fix it.
 */
data class DtcDescription(
    var code: String? = null,
    var description: String? = null,
    var details: String? = null,
    var resolution: List<Resolution>? = null
) : Serializable {

    /** One repair and its estimated price, as display text (e.g. "$120 - $180"). */
    data class Resolution(
        var name: String? = null,
        var estimatedPrice: String? = null
    ) : Serializable
}
