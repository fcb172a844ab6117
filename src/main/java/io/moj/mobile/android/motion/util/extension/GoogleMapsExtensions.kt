/*
 * Keeps Google Map markers and polylines in step with shared caches in GoogleMapCache, where
 * features are grouped by source name in featureCache, bitmaps sit by id in imageCache and drawn
 * lines sit by source name in polylineCache. setSourceFeatures replaces a source's markers, and
 * addBitmap later refreshes any cached feature whose imageId matches a newly arrived bitmap, so an
 * image may arrive before or after its features. The selection helpers only flip the selected flag
 * on cached features. The removal helpers drop a feature from its source list and remove its
 * marker, while setFeatures draws markers that no cache records.
 */
package io.moj.mobile.android.motion.util.extension

import android.content.Context
import android.graphics.Bitmap

import androidx.core.content.ContextCompat

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.RoundCap
import com.google.maps.android.PolyUtil

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.shared.MojioFeature
import io.moj.mobile.android.motion.ui.shared.ZPosition
import io.moj.mobile.module.utility.android.extension.resolveColorAttr
import io.moj.mobile.module.utility.android.image.toBitmapDescriptor

/**
 * A null bitmap is ignored, so any earlier image under the same id stays cached. Every source is
 * scanned, so one bitmap can refresh features in several sources.
 */
internal fun GoogleMap.addBitmap(id: String, bitmap: Bitmap?) {
    if (bitmap != null) {
        GoogleMapCache.imageCache[id] = bitmap

        val sources = GoogleMapCache.featureCache.entries

        sources.forEach {
            it.value.forEach { feature ->
                if (feature.imageId == id) {
                    feature.updateMapMarker()
                }
            }
        }
    }
}

/**
 * Unknown source names are skipped, and only features that are currently selected are changed.
 */
internal fun GoogleMap.deselectAllMarkers(vararg sourceNames: String) {
    sourceNames.forEach { sourceName ->
        GoogleMapCache.featureCache[sourceName]?.let { features ->
            features.forEach {
                if (it.selected) {
                    it.selected = false
                }
            }
        }
    }
}

/**
 * Returns the cached feature whose marker equals the tapped one, or null when marker is null or no
 * listed source owns it. The feature matching assetIdToDeselect is cleared only when a match is
 * found, and if several match, the last one scanned wins. For example, tapping feature A's marker
 * while B carries assetIdToDeselect leaves A selected and B not.
 */
internal fun GoogleMap.onMarkerSelected(marker: Marker?, assetIdToDeselect: String?, vararg sourceNames: String): MojioFeature? {
    var selectedFeature: MojioFeature? = null
    var previousSelectedFeature: MojioFeature? = null

    if (marker != null) {
        sourceNames.forEach { sourceName ->
            GoogleMapCache.featureCache[sourceName]?.let { features ->
                features.forEach {
                    // Because of the else, the feature that owns the marker is never also taken as
                    // the previous one, even when its assetId equals assetIdToDeselect.
                    if (it.googleMapMarker == marker) {
                        selectedFeature = it
                    } else if (it.assetId == assetIdToDeselect) {
                        previousSelectedFeature = it
                    }
                }
            }
        }

        selectedFeature?.let { feature ->
            feature.selected = true
            previousSelectedFeature?.selected = false
        }
    }

    return selectedFeature
}

/**
 * polyline is an encoded polyline string that PolyUtil decodes. Passing null with removePrevious
 * true just clears the line for this source. With removePrevious false, the cache afterwards holds
 * only the newest line for the source.
 */
internal fun GoogleMap.setSourcePolyline(sourceName: String, polyline: String? = null, context: Context? = null, removePrevious: Boolean = true) {
    if (removePrevious) {
        GoogleMapCache.polylineCache[sourceName]?.remove()
    }

    if (polyline != null) {
        val options = PolylineOptions()
            .addAll(PolyUtil.decode(polyline))
            .color(
                context?.resolveColorAttr(
                    R.attr.accentThreeColor
                ) ?: 0
            )
            .zIndex(ZPosition.ROUTE.z)

        // Width comes from an integer resource, with 4 px used when there is no context. Without a
        // context the colour above is 0, which is fully transparent.
        val width = context?.resources?.let {
            it.getInteger(R.integer.trip_route_polyline_width).toFloat()
        } ?: 4.0f

        options
            .width(width)
            .startCap(RoundCap())
            .endCap(RoundCap())
            .jointType(JointType.ROUND)

        GoogleMapCache.polylineCache[sourceName] = addPolyline(
            options
        )
    }
}

/**
 * Same flow as setSourcePolyline, but drawn in R.color.red at the EVENTS z level. A non-null
 * polyline needs a non-null context here.
 */
internal fun GoogleMap.setSpeedingPolyline(sourceName: String, polyline: String? = null, context: Context? = null, removePrevious: Boolean = true) {
    if (removePrevious) {
        GoogleMapCache.polylineCache[sourceName]?.remove()
    }

    if (polyline != null) {
        val options = PolylineOptions()
            .addAll(PolyUtil.decode(polyline))
            .color(
                ContextCompat.getColor(context!!, R.color.red)
            )
            .zIndex(ZPosition.EVENTS.z)

        val width = context.resources?.let {
            it.getInteger(R.integer.trip_route_polyline_width).toFloat()
        } ?: 4.0f

        options
            .width(width)
            .startCap(RoundCap())
            .endCap(RoundCap())
            .jointType(JointType.ROUND)

        GoogleMapCache.polylineCache[sourceName] = addPolyline(
            options
        )
    }
}

/**
 * The previous markers of the source are removed and its list is emptied, or the list is created
 * on first use. Each new feature then gets a marker with the DEFAULT_POINT_IMAGE bitmap as a
 * placeholder. If the feature's own image is already cached it is applied at once; otherwise
 * addBitmap applies it later. An empty list simply clears the source.
 */
internal fun GoogleMap.setSourceFeatures(sourceName: String, features: List<MojioFeature> = listOf()) {
    GoogleMapCache.featureCache[sourceName]?.let {
        it.forEach { feature ->
            feature.googleMapMarker?.remove()
        }
    } ?: run {
        GoogleMapCache.featureCache[sourceName] = arrayListOf()
    }

    // The loop above only removed markers, so the old entries must still be dropped from the list.
    GoogleMapCache.featureCache[sourceName]?.clear()

    features.forEach { feature ->
        feature.googleMapMarker = addMarker(
            MarkerOptions()
                .position(feature.latLng)
                .icon(GoogleMapCache.imageCache["DEFAULT_POINT_IMAGE"]?.toBitmapDescriptor())
        )

        if (GoogleMapCache.imageCache[feature.imageId] != null) {
            feature.updateMapMarker()
        }

        GoogleMapCache.featureCache[sourceName]?.add(feature)
    }
}

/**
 * Replaces the whole source with this single feature.
 */
internal fun GoogleMap.setSourceFeature(sourceName: String, feature: MojioFeature) {
    setSourceFeatures(sourceName, listOf(feature))
}

/**
 * These markers are not cached, so the cache-based helpers cannot find or remove them. All of them
 * share the given bitmap and use each feature's anchor and rotation.
 */
fun GoogleMap.setFeatures(features: List<MojioFeature> = listOf(), bitmap: Bitmap) {
    features.forEach { feature ->
        addMarker(
            MarkerOptions()
                .position(feature.latLng)
                .icon(bitmap.toBitmapDescriptor())
                .anchor(feature.anchorPos.x, feature.anchorPos.y)
                .rotation(feature.rotation)
        )
    }
}

fun GoogleMap.setFeature(feature: MojioFeature, bitmap: Bitmap) {
    setFeatures(listOf(feature), bitmap)
}

/**
 * The marker is removed only if the feature was in that source's list, so a feature held under
 * another source keeps its marker.
 */
internal fun GoogleMap.removeFeature(sourceName: String, feature: MojioFeature) {
    GoogleMapCache.featureCache[sourceName]?.let {
        if (it.remove(feature)) {
            feature.googleMapMarker?.remove()
        }
    }
}

internal fun GoogleMap.removeFeatures(sourceName: String, features: List<MojioFeature>) {
    features.forEach { feature ->
        GoogleMapCache.featureCache[sourceName]?.let {
            if (it.remove(feature)) {
                feature.googleMapMarker?.remove()
            }
        }
    }
}
