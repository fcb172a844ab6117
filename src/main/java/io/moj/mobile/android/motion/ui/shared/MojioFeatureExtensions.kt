package io.moj.mobile.android.motion.ui.shared

import com.google.android.gms.maps.model.LatLng

/** The image name of a plain location marker (its bitmap is given when it is drawn). */
const val LOCATION_FEATURE_IMAGE = "LOCATION_FEATURE_IMAGE"

/**
 * A map feature for a bare location (a gas station, a mechanic): identified by its coordinates,
 * pinned at [anchor].
 */
fun LatLng.toMojioFeature(anchor: AnchorPos = AnchorPos.BOTTOM): MojioFeature =
    MojioFeature(
        assetId = "$latitude,$longitude",
        latLng = this,
        imageId = LOCATION_FEATURE_IMAGE,
        anchorPos = anchor
    )
