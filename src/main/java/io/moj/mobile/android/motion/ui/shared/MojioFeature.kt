/*
 * Shows one asset on a Google map through a marker that the owner creates and assigns. Icons come
 * from GoogleMapCache by image id. Changing selected redraws the marker straight away. A selected
 * feature uses its own anchor, its selected image and the ACTIVE z index, while an unselected one
 * shows a scaled-down base image at its own z position.
 */
package io.moj.mobile.android.motion.ui.shared

import android.graphics.Bitmap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import io.moj.mobile.android.motion.util.extension.GoogleMapCache
import io.moj.mobile.module.utility.android.image.downScale
import io.moj.mobile.module.utility.android.image.toBitmapDescriptor
import kotlin.properties.Delegates

class MojioFeature(val assetId: String,
                   val latLng: LatLng,
                   val imageId: String,
                   val anchorPos: AnchorPos = AnchorPos.BOTTOM,
                   private val selectedImageId: String = imageId,
                   val selectedImageAnchorPos: AnchorPos = anchorPos,
                   val featureSpecificSelectedImage: Bitmap? = null,
                   val rotation: Float = 0f,
                   private val zPosition: ZPosition = ZPosition.BACKGROUND,
                   currentSelected: Boolean = false,
                   private val infoText: String? = null,
                   private val enlargeWhenSelected: Boolean = true,
                   private val addressNameTag: AddressNameTag? = null,
                   private val infractionTag: InfractionTag? = null) {
    var googleMapMarker: Marker? = null

    /**
     * The observer fires on every assignment, even one that sets the same value, so each
     * assignment redraws the marker.
     */
    var selected: Boolean by Delegates.observable(currentSelected) { _, _, _ -> updateMapMarker() }

    companion object {
        /**
         * An unselected icon is the cached image at 75% scale, so a selected one, drawn unscaled,
         * looks larger by comparison.
         */
        private const val DESELECTED_MARKER_SIZE_PERCENTAGE = 0.75f
    }

    fun updateMapMarker() {
        googleMapMarker?.let { marker ->
            GoogleMapCache.imageCache[imageId] ?: return

            marker.position = latLng
            marker.rotation = rotation
            marker.title = infoText
            // The tag holds the address tag when there is one, otherwise the infraction tag,
            // otherwise null.
            marker.tag = addressNameTag ?: infractionTag

            // With enlargeWhenSelected false, a selected feature keeps the unselected look.
            if (selected && enlargeWhenSelected) {
                marker.setAnchor(selectedImageAnchorPos.x, selectedImageAnchorPos.y)
                // A feature-specific bitmap takes precedence over the cached selected image.
                marker.setIcon((featureSpecificSelectedImage ?: GoogleMapCache.imageCache[selectedImageId])?.toBitmapDescriptor())
                marker.zIndex = ZPosition.ACTIVE.z
            } else {
                marker.setAnchor(anchorPos.x, anchorPos.y)
                marker.setIcon((GoogleMapCache.imageCache[imageId]?.downScale(
                    DESELECTED_MARKER_SIZE_PERCENTAGE))
                    ?.toBitmapDescriptor())
                marker.zIndex = zPosition.z
            }
        }
    }

}
