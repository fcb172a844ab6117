package io.moj.mobile.android.motion.ui.shared

/**
 * Tag of a map marker whose info window shows a place: the [address] with the [name] of what is
 * there (a vehicle's name on the home map) or, on a trip's end marker, the [vehicleName].
 * The name is also the label of the street view opened from the info window.
 */
data class AddressNameTag(
    val address: String? = null,
    val name: String? = null,
    val vehicleName: String? = null
)
