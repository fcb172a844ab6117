package io.moj.mobile.android.motion.util

import android.content.Context
import android.location.LocationManager
import com.google.android.gms.maps.model.LatLng
import io.moj.java.sdk.model.values.Location
import io.moj.mobile.android.motion.data.model.AssetLocation
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object LocationUtils {

    /** Mean radius of the Earth, in metres. */
    internal const val EARTH_RADIUS_METERS = 6371009.0

    fun toLatLng(location: AssetLocation?): LatLng? = location?.toLatLng()

    /** The device had a position fix: coordinates in range and not the (0, 0) placeholder. */
    fun isGPSLocked(location: AssetLocation): Boolean =
        location.lat in -90.0..90.0 && location.lng in -180.0..180.0 &&
            !(location.lat == 0.0 && location.lng == 0.0)

    fun isValid(location: AssetLocation?): Boolean = location != null && isGPSLocked(location)

    /**
     * The location's address as the server formatted it, or else its coordinates ("49.28270,
     * -123.12070"); null without a location.
     */
    fun formatAddress(location: Location?): String? {
        location ?: return null
        location.address?.formattedAddress?.takeIf { it.isNotBlank() }?.let { return it }
        val lat = location.lat ?: return null
        val lng = location.lng ?: return null
        return String.format(Locale.US, "%.5f, %.5f", lat, lng)
    }

    /** The address lines of a geocoder result joined with ", ". */
    fun getFormattedAddress(address: android.location.Address): String =
        (0..address.maxAddressLineIndex).mapNotNull { address.getAddressLine(it) }.joinToString(", ")

    /** Great-circle distance in metres. */
    fun distanceBetween(from: LatLng, to: LatLng): Double {
        val lat1 = Math.toRadians(from.latitude)
        val lat2 = Math.toRadians(to.latitude)
        val dLat = lat2 - lat1
        val dLng = Math.toRadians(to.longitude - from.longitude)
        val h = sin(dLat / 2).pow(2) + cos(lat1) * cos(lat2) * sin(dLng / 2).pow(2)
        return 2 * EARTH_RADIUS_METERS * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    /** GPS or network location is switched on. */
    fun isLocationManagerEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }
}
