package io.moj.mobile.android.motion.data.model.parking

import java.io.Serializable

/**
 * A parking facility (point of parking) as a reservation names it.
 */
open class Pop : Serializable {
    var id: String? = null
    var name: String? = null
    var address: String? = null
    var latitude: Double? = null
    var longitude: Double? = null
}
