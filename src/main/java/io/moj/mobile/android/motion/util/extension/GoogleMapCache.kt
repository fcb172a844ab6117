package io.moj.mobile.android.motion.util.extension

import android.graphics.Bitmap
import com.google.android.gms.maps.model.Polyline
import io.moj.mobile.android.motion.ui.shared.MojioFeature

/**
 * What the map extensions have put on the maps, shared by every map of the app: marker images by
 * id, the features of each source (a named layer) and the polyline of each source.
 */
object GoogleMapCache {
    val imageCache: MutableMap<String, Bitmap> = HashMap()
    val featureCache: MutableMap<String, ArrayList<MojioFeature>> = HashMap()
    val polylineCache: MutableMap<String, Polyline> = HashMap()
}
