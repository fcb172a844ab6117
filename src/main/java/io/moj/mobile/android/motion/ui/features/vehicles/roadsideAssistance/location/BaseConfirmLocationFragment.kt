/*
 * Hosts a VehicleMapPresenter for one roadside request and passes each fragment lifecycle callback
 * on to it, so the map follows the fragment's view. onCreate reads the request from the arguments
 * built by newArguments and the user's last position from the injected GoogleApiClientHelper;
 * onCreateView needs both to choose the starting camera. A vehicles loader started in
 * onActivityCreated finds the request's vehicle and adds its marker. Confirming, the
 * other-location menu item and returning results all go through RoadsideAssistanceActivity.
 * Subclasses choose the starting mode and the button text.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.location

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.google.android.gms.maps.model.LatLng
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.loader.DecoratedVehicleMapLoader
import io.moj.mobile.android.motion.data.model.DecoratedVehicle
import io.moj.mobile.android.motion.data.model.PlaceWrapper
import io.moj.mobile.android.motion.data.model.allstate.AllstateRequest
import io.moj.mobile.android.motion.helper.GoogleApiClientHelper
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.RoadsideAssistanceActivity
import io.moj.mobile.android.motion.ui.shared.MapConfiguration
import org.koin.android.ext.android.get

/**
 * A roadside request step that picks where help goes: a map centred on the request's vehicle
 * location (or on the user), whose centre is confirmed with the call-to-action button. A point
 * chosen on the "another location" screen (ConfirmAnotherLocationFragment) comes back through the
 * activity and recentres the map.
 */
abstract class BaseConfirmLocationFragment : BaseFragment(), View.OnClickListener {

    /**
     * A subclass can set this to 0 to show no menu, because onCreateOptionsMenu then inflates
     * nothing.
     */
    protected open val menuResource: Int = R.menu.menu_roadside_confirm_location
    open val titleResId: Int = R.string.allstate_confirm_location_title

    /**
     * Null when the arguments hold no request; the button and the menu item then do nothing, and
     * the vehicle mode falls back to the user's position.
     */
    protected var allstateRequest: AllstateRequest? = null
    protected var userLocation: LatLng? = null
    protected var vehicleDecorated: DecoratedVehicle? = null
    /**
     * Created anew in every onCreateView and destroyed in onDestroyView, so each view gets its own
     * map presenter.
     */
    protected lateinit var mapPresenter: VehicleMapPresenter

    /**
     * Null under any other activity, and every call made through it is then skipped without error.
     */
    protected val allstateActivity: RoadsideAssistanceActivity?
        get() = activity as? RoadsideAssistanceActivity

    /** Whether the map starts on the vehicle (else on the user). */
    abstract fun isVehicleLocationMode(): Boolean

    abstract fun getCallToActionTextResId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        allstateRequest = arguments?.getParcelable(ARG_ALLSTATE_REQUEST)
        // Read only once, here. A position fixed later is not seen by this fragment instance.
        userLocation = get<GoogleApiClientHelper>().lastUserLatLng
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_confirm_location, container, false)
        // For example, in vehicle mode a request with no vehicleLocation starts on userLocation,
        // while user mode ignores the vehicle's position. Both can be null, and then the camera
        // gets no starting point.
        val start = if (isVehicleLocationMode()) allstateRequest?.vehicleLocation?.latLng ?: userLocation else userLocation
        val configuration = MapConfiguration.Builder()
            .initialCamera(start)
            .cameraMode(MapConfiguration.AutoCameraMode.OFF)
            .build()
        mapPresenter = VehicleMapPresenter(childFragmentManager, root.findViewById<FrameLayout>(R.id.container_map), configuration)
        mapPresenter.onCreate()
        root.findViewById<Button>(R.id.btn_action).apply {
            setText(getCallToActionTextResId())
            setOnClickListener(this@BaseConfirmLocationFragment)
        }
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // initLoader reuses a loader that already has this id, so when the view is recreated the
        // last vehicle list is delivered again instead of being loaded again.
        loaderManager.initLoader(LOADER_ID_VEHICLES, Bundle.EMPTY, vehiclesLoaderCallbacks)
    }

    override fun onStart() {
        super.onStart()
        mapPresenter.onStart()
    }

    override fun onResume() {
        super.onResume()
        activity?.setTitle(titleResId)
        mapPresenter.onResume()
        // A point picked on the "another location" screen, unless that screen chose a tow destination
        allstateActivity?.takeIf { !it.isChoosingTowDestination }?.takeLocationResult()?.let { mapPresenter.setCenter(it) }
    }

    override fun onPause() {
        super.onPause()
        mapPresenter.onPause()
    }

    override fun onStop() {
        super.onStop()
        mapPresenter.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapPresenter.onLowMemory()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mapPresenter.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (menuResource != 0) {
            inflater.inflate(menuResource, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_another_location -> {
                // The item counts as handled even when there is no request or no roadside activity
                // and nothing happens.
                allstateRequest?.let { allstateActivity?.onChooseAnotherLocation(it) }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The call to action: the map's centre is the place chosen.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.btn_action) {
            // The request and a centre are both required. Before the map is laid out, getMapCenter
            // gives the starting centre, so it is null only when neither the map nor the start has
            // a point.
            val request = allstateRequest ?: return
            val center = mapPresenter.getMapCenter() ?: return
            allstateActivity?.onLocationConfirmed(request, center)
        }
    }

    /**
     * The vehicles are loaded; the request's vehicle is shown on the map.
     */
    open fun onDecoratedVehiclesLoaded(decoratedVehicles: List<DecoratedVehicle>) {
        // Takes the first vehicle whose id equals the request's vehicleId. If none matches,
        // vehicleDecorated stays null and no marker is added. An override must call this to keep
        // the marker.
        vehicleDecorated = decoratedVehicles.firstOrNull { it.vehicle.id == allstateRequest?.vehicleId }
        // Skipped while detached, because building the marker needs a context.
        context?.let { context ->
            vehicleDecorated?.toMarker(context)?.let { mapPresenter.appendMarker(it) }
        }
    }

    /**
     * The map goes to a place picked from the search or its history.
     */
    fun onLocation(placeWrapper: PlaceWrapper) {
        // A place with no location leaves the map where it is.
        placeWrapper.location?.let { mapPresenter.setCenter(it) }
    }

    private val vehiclesLoaderCallbacks = object : LoaderManager.LoaderCallbacks<List<DecoratedVehicle>> {
        override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<DecoratedVehicle>> =
            DecoratedVehicleMapLoader(requireContext())

        override fun onLoadFinished(loader: Loader<List<DecoratedVehicle>>, data: List<DecoratedVehicle>?) {
            // Results that arrive when there is no view are dropped, because the map presenter
            // belongs to a view that is gone. A null result is treated as no vehicles.
            if (view != null) {
                onDecoratedVehiclesLoaded(data ?: emptyList())
            }
        }

        override fun onLoaderReset(loader: Loader<List<DecoratedVehicle>>) {}
    }

    companion object {
        private const val ARG_ALLSTATE_REQUEST = "ARG_ALLSTATE_REQUEST"
        private const val LOADER_ID_VEHICLES = 0

        /**
         * Uses the same key that onCreate reads, so any subclass instance given this bundle finds
         * its request.
         */
        fun newArguments(allstateRequest: AllstateRequest) = Bundle().apply {
            putParcelable(ARG_ALLSTATE_REQUEST, allstateRequest)
        }
    }
}
