package io.moj.mobile.android.motion.data.model

import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.Polygon

/**
 * A geofence drawn on a map, as a circle or a polygon, kept so it can be taken off again.
 */
class GeofenceShape {
    var circle: Circle? = null
    var polygon: Polygon? = null

    fun remove() {
        circle?.remove()
        polygon?.remove()
        circle = null
        polygon = null
    }
}
