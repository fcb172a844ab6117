package io.moj.mobile.android.motion.ui.shared

import com.google.android.gms.maps.model.LatLng

/**
 * How a map presenter drives its camera: where it starts ([initialCamera], null for the map's
 * default), what it follows on its own ([autoCameraMode]) and which of its moves are animated
 * ([cameraAnimation]). Built with [Builder]; [edit] gives a builder holding this configuration.
 */
class MapConfiguration private constructor(
    val initialCamera: LatLng?,
    var autoCameraMode: AutoCameraMode,
    val cameraAnimation: CameraAnimation
) {

    enum class AutoCameraMode {
        /** The camera moves only when the user moves it. */
        OFF,
        /** The camera follows the user's location. */
        USER,
        /** The camera frames the assets (or the selected one). */
        ASSETS,
        /** The camera frames an active roadside assistance request. */
        ROADSIDE
    }

    enum class CameraAnimation {
        /** Every camera move jumps. */
        NONE,
        /** Every camera move is animated. */
        ALL,
        /** The first move jumps to its place, the later ones are animated. */
        ALL_BUT_FIRST
    }

    fun edit(): Builder = Builder()
        .initialCamera(initialCamera)
        .cameraMode(autoCameraMode)
        .cameraAnimation(cameraAnimation)

    class Builder {
        private var initialCamera: LatLng? = null
        private var autoCameraMode = AutoCameraMode.OFF
        private var cameraAnimation = CameraAnimation.NONE

        fun initialCamera(initialCamera: LatLng?): Builder {
            this.initialCamera = initialCamera
            return this
        }

        fun cameraMode(autoCameraMode: AutoCameraMode): Builder {
            this.autoCameraMode = autoCameraMode
            return this
        }

        fun cameraAnimation(cameraAnimation: CameraAnimation): Builder {
            this.cameraAnimation = cameraAnimation
            return this
        }

        fun build() = MapConfiguration(initialCamera, autoCameraMode, cameraAnimation)
    }
}
