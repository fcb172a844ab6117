package io.moj.mobile.android.motion.data.callback

import io.moj.java.sdk.model.values.Polyline
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.data.model.TripPolyline
import retrofit2.Callback

/**
 * Stores the route of trip [tripId] as its TripPolyline, which the trip polyline loader reads. No
 * trip id or no route stores nothing.
 */
class PolylineDataPersistingCallback(app: App?, private val tripId: String?, callback: Callback<Polyline>?) :
    DataCallback<Polyline, TripPolyline>(app, callback) {

    override fun onTransform(rawResponseBody: Polyline): TripPolyline? {
        val polyline = rawResponseBody.value ?: return null
        return tripId?.let { TripPolyline(it, polyline) }
    }
}
