package io.moj.mobile.android.motion.data.model

import com.google.android.gms.maps.model.LatLng
import io.moj.java.sdk.model.values.Address
import io.moj.java.sdk.model.values.Location

/**
 * Where an asset or device was last seen. Only made from a location that has both coordinates.
 * accuracy is in metres, when known.
 */
class AssetLocation(
    val lat: Double,
    val lng: Double,
    val accuracy: Double? = null,
    val timestamp: Long? = null,
    val address: Address? = null
) {
    fun toLatLng(): LatLng = LatLng(lat, lng)

    companion object {
        /** Null when the location or one of its coordinates is missing. */
        @JvmStatic
        fun from(location: Location?): AssetLocation? {
            val lat = location?.lat ?: return null
            val lng = location.lng ?: return null
            return AssetLocation(lat, lng, null, location.timestamp, location.address)
        }
    }
}
