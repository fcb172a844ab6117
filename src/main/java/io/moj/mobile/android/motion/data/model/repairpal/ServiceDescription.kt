package io.moj.mobile.android.motion.data.model.repairpal

import com.google.android.gms.maps.model.LatLng
import java.io.Serializable

/**
 * A repair shop offering a service, as RepairPal lists it.
 *
 * @property rating 0 to 5 stars, in half-star steps
 */
data class ServiceDescription(
    var id: String? = null,
    var name: String? = null,
    var displayAddress: String? = null,
    var phoneNumber: String? = null,
    var rating: Double? = null,
    var amenities: List<String>? = null,
    var location: ServiceLocation? = null
) : Serializable

/** Where a shop is. */
data class ServiceLocation(
    var latitude: Double? = null,
    var longitude: Double? = null
) : Serializable

/** The shop's point; a missing coordinate counts as 0. */
fun ServiceLocation.toLatLng(): LatLng = LatLng(latitude ?: 0.0, longitude ?: 0.0)

@JvmName("latLngOf")
fun toLatLng(location: ServiceLocation): LatLng = location.toLatLng()
