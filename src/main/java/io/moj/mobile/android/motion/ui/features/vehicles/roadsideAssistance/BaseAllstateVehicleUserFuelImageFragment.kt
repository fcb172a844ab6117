/*
 * Adds map markers and map lifecycle handling to the vehicle-and-user base fragment. onCreate
 * reads the AllstateRequest argument and takes its vehicleId for the vehicle loader. The vehicle
 * load and the fuel image arrive separately and in either order. The fuel drawable is cached, and
 * the vehicle's location is stored, so whichever arrives second can build the fuel bubble marker.
 * A decorated vehicle marker is used instead when no bubble can be built. Lifecycle calls are
 * forwarded to mapPresenter, which stays null unless a subclass assigns it.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance

import android.graphics.drawable.Drawable
import android.os.Bundle
import com.google.android.gms.maps.model.LatLng
import io.moj.mobile.android.motion.data.model.DecoratedVehicle
import io.moj.mobile.android.motion.data.model.allstate.AllstateRequest
import io.moj.mobile.android.motion.data.model.vehicles.VehiclesStorage
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.location.VehicleMapPresenter
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.location.toMarker
import io.moj.mobile.android.motion.ui.shared.OnFuelApiBitmapLoaded
import io.moj.mobile.android.motion.util.MapMarkerUtils

abstract class BaseAllstateVehicleUserFuelImageFragment : BaseAllstateVehicleUserFragment(), OnFuelApiBitmapLoaded {

    companion object{
        const val ARG_ALLSTATE_REQUEST = "ARG_ALLSTATE_REQUEST"

    }

    /**
     * Nullable and assigned by subclasses; every use in this class checks it for null first.
     */
    protected var mapPresenter: VehicleMapPresenter? = null
    protected lateinit var allstateRequest: AllstateRequest

    /**
     * Cached so that a vehicle loaded after the image can still get the fuel bubble marker.
     */
    protected var fuelMarkerDrawable: Drawable? = null
    protected var location: LatLng? = null

    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        if (arguments != null) {
            // When arguments exist they must contain ARG_ALLSTATE_REQUEST, otherwise !! throws.
            // With no arguments, allstateRequest stays uninitialized and vehicleId stays null.
            allstateRequest = arguments!!.getParcelable(ARG_ALLSTATE_REQUEST)!!
            // Set here, before onActivityCreated, so that the vehicle loader is created with this
            // id.
            vehicleId = allstateRequest.vehicleId
        }
    }

    override fun onDecoratedVehicleLoaded(decoratedVehicle: DecoratedVehicle) {
        // Stored so that a fuel image arriving later can be placed. Each coordinate passes through
        // Float before becoming a Double.
        location = LatLng(
            decoratedVehicle.vehicle.location.lat.toFloat()
                .toDouble(),
            decoratedVehicle.vehicle.location.lng.toFloat()
                .toDouble()
        )

        if (fuelMarkerDrawable != null) {
            val markerSet: Boolean = tryApplyFuelMarker(fuelMarkerDrawable!!)
            // Falls back to the decorated marker only when the bubble could not be built, for
            // example when the context is null.
            if (!markerSet) {
                applyDecoratedMarker(decoratedVehicle);
            }
        } else {
            applyDecoratedMarker(decoratedVehicle)
        }
    }

    override fun onFuelApiBitmapLoaded(bitmapDrawable: Drawable) {
        fuelMarkerDrawable = bitmapDrawable
        // Returns false while location is still unknown. The cached drawable is then applied in
        // onDecoratedVehicleLoaded.
        tryApplyFuelMarker(bitmapDrawable)
    }

    protected fun applyDecoratedMarker(decoratedVehicle: DecoratedVehicle) {
        val context = context
        if (context != null) {
            val markerLocation =
                decoratedVehicle.toMarker(
                    context
                )
            // No marker is added if toMarker returns null or no presenter is set.
            if (markerLocation != null && mapPresenter != null) mapPresenter!!.appendMarker(
                markerLocation
            )
        }
    }

    /**
     * Returns true when a marker was built, even if there is no presenter to add it to. Callers
     * therefore treat a true result as meaning no fallback is needed.
     */
    protected fun tryApplyFuelMarker(bitmapDrawable: Drawable): Boolean {

        val context = context

        val bubbleDrawable = if (context != null) {
            MapMarkerUtils.buildBubbleMarkerBranded(context, bitmapDrawable)
        } else {
            null
        }
        // A marker is made only when both the location and the bubble drawable exist.
        val markerLocation = if (location != null) {
            if (bubbleDrawable != null) {
                VehicleMapPresenter.MarkerLocation(
                    bubbleDrawable,
                    location!!
                )
            } else null
        } else null
        if (markerLocation != null) {
            if (mapPresenter != null) {
                mapPresenter!!.appendMarker(markerLocation)
            }
            return true
        }
        return false
    }


    override fun onStart() {
        super.onStart()
        if (mapPresenter != null) mapPresenter!!.onStart()
    }

    override fun onResume() {
        super.onResume()
        // Looks up the vehicle from storage on every resume and only sets the image when a URL is
        // present.
        val vehicle =
            VehiclesStorage.getVehicle(vehicleId)
        val url = vehicle?.vehicleImage?.url
        if (url != null) {
            mapPresenter?.setVehicleImage(url)
        }
        mapPresenter?.onResume()
    }

    override fun onPause() {
        super.onPause()
        if (mapPresenter != null) mapPresenter!!.onPause()
    }

    override fun onStop() {
        super.onStop()
        if (mapPresenter != null) mapPresenter!!.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        if (mapPresenter != null) mapPresenter!!.onLowMemory()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The presenter is destroyed with the view, not with the fragment, so the map follows the
        // view's lifetime.
        if (mapPresenter != null) mapPresenter!!.onDestroy()
    }

}
