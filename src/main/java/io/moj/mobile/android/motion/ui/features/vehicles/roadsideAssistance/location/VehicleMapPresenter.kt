package io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.location

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.squareup.picasso.Picasso
import io.moj.mobile.android.motion.data.model.AssetColor
import io.moj.mobile.android.motion.data.model.DecoratedVehicle
import io.moj.mobile.android.motion.ui.shared.AnchorPos
import io.moj.mobile.android.motion.ui.shared.MapConfiguration
import io.moj.mobile.android.motion.ui.shared.MapPresenter
import io.moj.mobile.android.motion.ui.shared.MojioFeature
import io.moj.mobile.android.motion.ui.shared.OnFuelApiBitmapLoaded
import io.moj.mobile.android.motion.ui.shared.ZPosition
import io.moj.mobile.android.motion.ui.shared.removeFuelApiSignature
import io.moj.mobile.android.motion.util.MapMarkerUtils
import io.moj.mobile.android.motion.util.extension.addBitmap
import io.moj.mobile.android.motion.util.extension.app
import io.moj.mobile.android.motion.util.extension.setSourceFeatures
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.get

/**
 * The map of the roadside request screens: the vehicle (or the place help is sent to) as a marker,
 * and the user. Its centre is the point the user confirms. A marker appended where one already is
 * replaces it. The car picture asked for with setVehicleImage goes to [imageListener], which makes
 * the marker of it.
 */
class VehicleMapPresenter(
    fragmentManager: FragmentManager,
    mapAndNavigationContainer: FrameLayout,
    configuration: MapConfiguration,
    private val imageListener: OnFuelApiBitmapLoaded? = null
) : MapPresenter(fragmentManager, VehicleMapPresenter::class.java.simpleName, mapAndNavigationContainer, configuration) {

    /** A marker image at a place. */
    class MarkerLocation(val icon: Bitmap, val location: LatLng)

    private val markers = ArrayList<MarkerLocation>()
    private var center: LatLng? = configuration.initialCamera

    /** The car picture being loaded. */
    private var imageJob: Job? = null

    init {
        mapFragment.setOnTouchListener(this)
    }

    override fun onMapLayout(mapView: View) {
        super.onMapLayout(mapView)
        showPersonMarker()
        center?.let { map?.moveCamera(CameraUpdateFactory.newLatLngZoom(it, DEFAULT_CAMERA_ZOOM)) }
        drawMarkers()
    }

    fun appendMarker(marker: MarkerLocation) {
        markers.removeAll { it.location == marker.location }
        markers.add(marker)
        drawMarkers()
    }

    /**
     * The map's centre: where the camera is once the map is shown, else where it will start.
     */
    fun getMapCenter(): LatLng? = map?.cameraPosition?.target ?: center

    fun setCenter(latLng: LatLng) {
        center = latLng
        map?.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_CAMERA_ZOOM))
    }

    /**
     * Loads the car picture at [url] (without the Fuel API signature) for [imageListener].
     */
    fun setVehicleImage(url: String) {
        val listener = imageListener ?: return
        val picasso = context.app.get<Picasso>()
        imageJob?.cancel()
        imageJob = CoroutineScope(Dispatchers.Main).launch {
            val bitmap = withContext(Dispatchers.IO) { runCatching { picasso.load(url).get() }.getOrNull() }
            bitmap?.let { listener.onFuelApiBitmapLoaded(it.removeFuelApiSignature(context.resources)) }
        }
    }

    fun onDestroy() {
        imageJob?.cancel()
        imageJob = null
        onDestroyView()
    }

    private fun drawMarkers() {
        if (!isMapReady()) return
        val features = markers.mapIndexed { index, marker ->
            val id = MARKER_IMAGE + index
            map?.addBitmap(id, marker.icon)
            MojioFeature(
                assetId = id,
                latLng = marker.location,
                imageId = id,
                anchorPos = AnchorPos.BOTTOM,
                zPosition = ZPosition.ACTIVE,
                enlargeWhenSelected = false
            )
        }
        map?.setSourceFeatures(MARKER_SOURCE, features)
    }

    companion object {
        private const val MARKER_SOURCE = "ROADSIDE_MARKER_SOURCE"
        private const val MARKER_IMAGE = "ROADSIDE_MARKER_"
    }
}

/**
 * The vehicle's marker, in its colour with its model's icon, where it last was. Null without a
 * location or a marker image.
 */
fun DecoratedVehicle.toMarker(context: Context): VehicleMapPresenter.MarkerLocation? {
    val location = vehicle.location ?: return null
    val decoration = decoration
    val icon = MapMarkerUtils.buildCircleMarker(
        context,
        ContextCompat.getDrawable(context, decoration?.model?.onlineIconId ?: DecoratedVehicle.Model.DEFAULT.onlineIconId),
        ContextCompat.getColor(context, (decoration?.color ?: AssetColor.DEFAULT).getColorId(context))
    ) ?: return null
    return VehicleMapPresenter.MarkerLocation(icon, LatLng(location.lat.toDouble(), location.lng.toDouble()))
}
