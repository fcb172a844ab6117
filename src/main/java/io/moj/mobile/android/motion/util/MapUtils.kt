package io.moj.mobile.android.motion.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewTreeObserver
import com.google.android.gms.maps.model.LatLng
import io.moj.java.sdk.model.Vehicle
import io.moj.java.sdk.model.values.Heading
import io.moj.mobile.android.motion.R
import java.util.Locale
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

object MapUtils {

    /** Told once a map's view has its size, so the camera can be fitted to it. */
    interface MapLayoutListener {
        fun onMapLayout(mapView: View)
    }

    /** Calls the listener once the view is laid out (at once when it already is). */
    fun initializeMapLayout(mapView: View, listener: MapLayoutListener) {
        if (mapView.width > 0 && mapView.height > 0) {
            listener.onMapLayout(mapView)
            return
        }
        mapView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (mapView.width > 0 && mapView.height > 0) {
                    mapView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    listener.onMapLayout(mapView)
                }
            }
        })
    }

    /** The point distance metres away from "from" in the heading (degrees clockwise from north). */
    fun computeOffset(from: LatLng, distance: Double, heading: Double): LatLng {
        val angular = distance / LocationUtils.EARTH_RADIUS_METERS
        val bearing = Math.toRadians(heading)
        val lat1 = Math.toRadians(from.latitude)
        val lng1 = Math.toRadians(from.longitude)
        val lat2 = asin(sin(lat1) * cos(angular) + cos(lat1) * sin(angular) * cos(bearing))
        val lng2 = lng1 + atan2(sin(bearing) * sin(angular) * cos(lat1), cos(angular) - sin(lat1) * sin(lat2))
        return LatLng(Math.toDegrees(lat2), Math.toDegrees(lng2))
    }

    /** The direction a vehicle heads in, degrees clockwise from north; 0 when unknown. */
    fun getBearing(heading: Heading?): Float = (heading?.baseValue ?: heading?.value ?: 0f) % 360f

    /** Shares a vehicle's position as a map link through any app that sends text. */
    fun newGoogleMapShareIntent(context: Context, name: String, lat: Float, lng: Float): Intent {
        val link = String.format(Locale.US, "https://maps.google.com/?q=%f,%f", lat, lng)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_vehicle_location_subject, name))
            putExtra(Intent.EXTRA_TEXT, "$name: $link")
        }
        return Intent.createChooser(send, name)
    }

    /**
     * A map search for the query around the vehicle when it has a position, else around the
     * user, else wherever the map app likes.
     */
    fun newGoogleMapsSearchIntent(userLocation: android.location.Location?, vehicle: Vehicle?, query: String): Intent {
        val vehicleLat = vehicle?.location?.lat
        val vehicleLng = vehicle?.location?.lng
        val center = when {
            vehicleLat != null && vehicleLng != null -> String.format(Locale.US, "%f,%f", vehicleLat, vehicleLng)
            userLocation != null -> String.format(Locale.US, "%f,%f", userLocation.latitude, userLocation.longitude)
            else -> "0,0"
        }
        return Intent(Intent.ACTION_VIEW, Uri.parse("geo:$center?q=" + Uri.encode(query)))
    }
}
