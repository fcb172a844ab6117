/*
 * Turns a LatLng into one formatted address string off the main thread; subclasses extend this
 * abstract task. The geocoder is held only weakly. doInBackground returns null when the geocoder
 * has been collected, when no position was given, when no address matches, or when geocoding
 * throws IOException.
 */
package io.moj.mobile.android.motion.task

import android.os.AsyncTask
import com.google.android.gms.maps.model.LatLng
import io.moj.java.sdk.logging.Log
import io.moj.mobile.android.motion.util.LocationUtils
import io.moj.mobile.module.utility.android.location.AndroidGeocoder
import java.io.IOException
import java.lang.ref.WeakReference

abstract class ReverseGeocoderAsyncTask(
    geocoder: AndroidGeocoder,
    private val position: LatLng?
) : AsyncTask<Void, Void, String>() {

    companion object {
        private val TAG = ReverseGeocoderAsyncTask::class.java.simpleName
    }

    /**
     * Weak so that a pending task does not keep the geocoder reachable.
     */
    private val geocoderRef = WeakReference<AndroidGeocoder>(geocoder)

    override fun doInBackground(vararg params: Void?): String? {
        val geocoder = geocoderRef.get()
        if (geocoder == null || position == null) {
            return null
        }

        return getAddress(geocoder, position)
    }

    private fun getAddress(geocoder: AndroidGeocoder, latLng: LatLng?): String? {
        if (latLng != null) {
            try {
                // Requests at most one result, so the first element is the only candidate.
                val addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1)
                if (!addresses.isEmpty()) {
                    val address = addresses[0]
                    return LocationUtils.getFormattedAddress(address)
                }
            } catch (e: IOException) {
                Log.w(TAG, "Unable to reverse geocode $latLng", e)
            }

        }

        return null
    }
}
