package io.moj.mobile.android.motion.data.model.allstate

import com.google.android.gms.maps.model.LatLng
import java.io.Serializable

/**
 * A point given by the roadside service. Missing coordinates count as 0.
 */
data class AllstateLocation(
    var latitude: Double? = null,
    var longitude: Double? = null
) : Serializable {

    val latLng: LatLng
        get() = LatLng(latitude ?: 0.0, longitude ?: 0.0)
}
