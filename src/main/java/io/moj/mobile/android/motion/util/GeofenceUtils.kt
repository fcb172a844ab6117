package io.moj.mobile.android.motion.util

import com.google.android.gms.maps.model.LatLng
import io.moj.mobile.android.motion.data.model.Geofence

/** A circle: it has a radius. */
fun Geofence.isRound(): Boolean = region?.radius?.let { it > 0f } == true

/** A polygon: it has at least three corners and no radius. */
fun Geofence.isPolygonal(): Boolean = !isRound() && (region?.polygon?.size ?: 0) >= 3

@JvmName("isRoundGeofence")
fun isRound(geofence: Geofence?): Boolean = geofence?.isRound() == true

@JvmName("isPolygonalGeofence")
fun isPolygonal(geofence: Geofence?): Boolean = geofence?.isPolygonal() == true

object GeofenceUtils {

    /** A circle's centre, or the middle of a polygon's corners; null without an area. */
    fun getCenter(geofence: Geofence?): LatLng? {
        val region = geofence?.region ?: return null
        if (geofence.isRound()) return LatLng(region.lat, region.lng)
        val corners = getPolygonCoordinates(geofence)
        if (corners.isNullOrEmpty()) return null
        return LatLng(corners.map { it.latitude }.average(), corners.map { it.longitude }.average())
    }

    /** A polygon's corners; null when it is not a polygon. */
    fun getPolygonCoordinates(geofence: Geofence?): List<LatLng>? =
        if (geofence?.isPolygonal() == true) geofence.region!!.polygon!!.map { it.toLatLng() } else null

    /** Makes the geofence a circle of this radius (metres) around its centre. */
    fun setRadius(geofence: Geofence, meters: Float) {
        val center = getCenter(geofence)
        val region = geofence.region ?: Geofence.Region().also { geofence.region = it }
        center?.let {
            region.lat = it.latitude
            region.lng = it.longitude
        }
        region.radius = meters
        region.polygon = null
    }
}
