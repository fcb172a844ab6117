package io.moj.mobile.android.motion.ui.settings.geofence

/**
 * How the geofence editing map is set up: the radius (metres) a geofence gets when it first becomes
 * a circle or a hexagon, and whether camera moves that follow the geofence are animated.
 */
class GeofenceEditMapConfiguration private constructor(
    val defaultRadiusMeters: Float,
    val animateCamera: Boolean
) {

    class Builder {
        private var defaultRadiusMeters = DEFAULT_RADIUS_METERS
        private var animateCamera = true

        fun defaultRadiusMeters(meters: Float): Builder {
            this.defaultRadiusMeters = meters
            return this
        }

        fun animateCamera(animate: Boolean): Builder {
            this.animateCamera = animate
            return this
        }

        fun build() = GeofenceEditMapConfiguration(defaultRadiusMeters, animateCamera)
    }

    companion object {
        const val DEFAULT_RADIUS_METERS = 500f
    }
}
