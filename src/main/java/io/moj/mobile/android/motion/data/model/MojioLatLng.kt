package io.moj.mobile.android.motion.data.model

import com.google.android.gms.maps.model.LatLng
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A position as the app's APIs send it (JSON "lat"/"lng").
 */
data class MojioLatLng(
    @SerializedName("lat") var lat: Double = 0.0,
    @SerializedName("lng") var lng: Double = 0.0
) : Serializable {

    constructor(latLng: LatLng) : this(latLng.latitude, latLng.longitude)

    fun toLatLng(): LatLng = LatLng(lat, lng)

    /** [lat] under the name LatLng gives it, for the callers that read it as a LatLng. */
    val latitude: Double
        get() = lat

    /** [lng] under the name LatLng gives it. */
    val longitude: Double
        get() = lng

    val latLng: LatLng
        get() = toLatLng()
}
