/*
 * Searches for car parks around a centre point and shows the results both as map markers and as a
 * list. The centre comes first from the last known user location. If that is missing, it comes
 * from the first vehicle with a location once the asset loader reports. It is replaced whenever
 * the location picker returns a point, and each change starts a new search. Results are kept in
 * parkingPops and given to the adapter. showOnMap redraws markers from parkingPops, so it runs
 * both when results arrive and when the map becomes ready, whichever happens last. The fragment
 * forwards each lifecycle call to the MapView.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.parking.map

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.loader.AssetDeviceMapLoaderCallbacks
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.data.model.parking.ParkingPop
import io.moj.mobile.android.motion.helper.GoogleApiClientHelper
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.shared.addressPicker.LocationPickerDialogFragment
import io.moj.mobile.android.motion.util.LocationUtils
import io.moj.mobile.android.motion.util.weak

import org.koin.android.ext.android.get

import retrofit2.Call
import retrofit2.Response

/**
 * Finds car parks with room for the next two hours around a point: the user's place, else the
 * vehicle's, else the place the user searches for. They show on the map and in a list; a tap opens
 * one. The menu opens the reservation history.
 */
class ParkingMapFragment : BaseFragment(), ParkingSearchAdapter.Listener, AssetDeviceMapLoaderCallbacks.Listener {

    private lateinit var mapView: MapView
    private lateinit var searchLabel: TextView
    private lateinit var emptyView: TextView
    /**
     * Created with the fragment rather than the view, so a recreated view reuses it with the last
     * results.
     */
    private val adapter = ParkingSearchAdapter(this)

    /**
     * Null until getMapAsync delivers the map, and until then showOnMap does nothing.
     */
    private var googleMap: GoogleMap? = null
    /**
     * The point searched around. While it is null, syncData sends nothing.
     */
    private var center: LatLng? = null
    /**
     * Set by the asset loader and passed to the location picker as one of its choices.
     */
    private var vehicleLocation: LatLng? = null
    private var vehicleId: String? = null
    /**
     * The last results, kept so markers can be drawn once the map becomes ready.
     */
    private var parkingPops: List<ParkingPop> = emptyList()

    /**
     * Null when another activity hosts this fragment, and the title and menu calls through it then
     * do nothing.
     */
    private val parkingActivity: ParkingActivity?
        get() = activity as? ParkingActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_parking_map, container, false)
        setHasOptionsMenu(true)
        searchLabel = root.findViewById(R.id.txt_search_location)
        emptyView = root.findViewById(R.id.txt_empty)
        root.findViewById<View>(R.id.btn_search).setOnClickListener { showLocationPicker() }
        root.findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@ParkingMapFragment.adapter
        }
        mapView = root.findViewById(R.id.map_view)
        // Restores the map's own state, saved under STATE_MAP by onSaveInstanceState. On a first
        // creation this is null.
        mapView.onCreate(savedInstanceState?.getBundle(STATE_MAP))
        mapView.getMapAsync { map ->
            googleMap = map
            map.setOnMarkerClickListener { marker ->
                (marker.tag as? ParkingPop)?.let { onParkingClicked(it) }
                true
            }
            // Search results may already be in before the map is ready, so they are drawn now.
            showOnMap()
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        parkingActivity?.setScreenTitle(getString(R.string.smart_parking))
        // Null when no user location is known. The asset loader may then supply the vehicle's
        // location instead.
        center = get<GoogleApiClientHelper>().getLastUserLatLng()
        if (center != null) {
            searchLabel.setText(R.string.parking_search_near_you)
            syncData(RC_SEARCH)
        } else {
            searchLabel.setText(R.string.parking_search_prompt)
        }
        // The loader reports through onAssetDeviceMapLoaded, possibly more than once.
        loaderManager.initLoader(LOADER_ASSET_DEVICE_MAP, Bundle.EMPTY, AssetDeviceMapLoaderCallbacks(requireContext(), this))
    }

    override fun onResume() {
        super.onResume()
        // MapView needs every host lifecycle call forwarded, or it does not draw or release its
        // resources.
        mapView.onResume()
    }

    override fun onPause() {
        mapView.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        mapView.onDestroy()
        super.onDestroyView()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saving can happen without a view having been created, so the map is saved only if it
        // exists.
        if (::mapView.isInitialized) {
            // The map writes into its own bundle, which is stored under STATE_MAP and read back in
            // onCreateView.
            outState.putBundle(STATE_MAP, Bundle().also { mapView.onSaveInstanceState(it) })
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_parking, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_reservation_history -> {
            parkingActivity?.onReservationHistory()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /** The vehicle's place stands in for the user's when that is not known. */
    override fun onAssetDeviceMapLoaded(assetDeviceMap: AssetDeviceMap?, isFirstLoad: Boolean) {
        // Takes the first vehicle asset that has a location; without one, nothing changes.
        val asset = assetDeviceMap?.assets?.firstOrNull { it.isVehicle && it.location != null } ?: return
        vehicleLocation = LocationUtils.toLatLng(asset.location)
        vehicleId = asset.id
        // The vehicle's location becomes the centre only when nothing else has set one. A later
        // load still refreshes the vehicle's location for the picker.
        if (center == null) {
            center = vehicleLocation
            searchLabel.setText(R.string.parking_location_picker_vehicle_location)
            syncData(RC_SEARCH)
        }
    }

    private fun showLocationPicker() {
        // Null once the fragment is detached, and then no picker opens.
        val fm = fragmentManager ?: return
        LocationPickerDialogFragment.newInstance(
            get<GoogleApiClientHelper>().getLastUserLatLng(),
            vehicleLocation,
            center ?: vehicleLocation ?: LatLng(0.0, 0.0),
            vehicleId,
            showGasStationOptions = false
        ).apply {
            // With a target fragment, the picker's result comes back to onActivityResult under
            // RC_LOCATION.
            setTargetFragment(this@ParkingMapFragment, RC_LOCATION)
            show(fm, LocationPickerDialogFragment.TAG)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_LOCATION && resultCode == Activity.RESULT_OK) {
            // A cancelled pick, or one without a location, leaves the search as it was. A missing
            // address gives a generic label.
            LocationPickerDialogFragment.getLocationFromResultBundle(data)?.let {
                center = it
                searchLabel.text = LocationPickerDialogFragment.getAddressFromResultBundle(data)
                    ?: getString(R.string.parking_search_near_point)
                syncData(RC_SEARCH)
            }
        }
    }

    override fun syncData(requestCode: Int) {
        if (requestCode != RC_SEARCH) return
        // A search needs a centre. Until one exists, this does nothing.
        val point = center ?: return
        // The window runs from now to two hours later. For example, a search at 10:00 covers 10:00
        // to 12:00, because SEARCH_DURATION is 7,200,000 ms.
        val start = System.currentTimeMillis()
        get<MojioClient>().parkingApi
            ?.searchParking(point.latitude, point.longitude, start, start + SEARCH_DURATION)
            ?.enqueue(SearchCallback(this))
    }

    override fun onParkingClicked(parkingPop: ParkingPop) {
        parkingActivity?.onParkingDetails(parkingPop)
    }

    private fun onParkingFound(pops: List<ParkingPop>) {
        parkingPops = pops
        // The adapter's setter redraws the list.
        adapter.parkingPops = pops
        // The empty text shows only after a search returns no car parks, not before the first
        // search.
        emptyView.visibility = if (pops.isEmpty()) View.VISIBLE else View.GONE
        showOnMap()
    }

    private fun showOnMap() {
        val map = googleMap ?: return
        // Old markers are cleared so that each search shows only its own results.
        map.clear()
        parkingPops.forEach { pop ->
            val latitude = pop.latitude ?: return@forEach
            val longitude = pop.longitude ?: return@forEach
            // The tag links the marker back to its car park for the click listener.
            map.addMarker(MarkerOptions().position(LatLng(latitude, longitude)).title(pop.name))?.tag = pop
        }
        // The camera centres on the search point at a fixed zoom and is not fitted to the markers.
        center?.let { map.moveCamera(CameraUpdateFactory.newLatLngZoom(it, MAP_ZOOM)) }
    }

    /** Holds the screen weakly; an answer for a screen that is gone is dropped. */
    private class SearchCallback(parent: ParkingMapFragment) : LoggingCallback<List<ParkingPop>>(parent.context, TAG) {

        private val parent by weak(parent)

        override fun onCallbackResponse(call: Call<List<ParkingPop>>, response: Response<List<ParkingPop>>) {
            // Results for a detached fragment are dropped.
            val screen = parent?.takeIf { it.isAdded } ?: return
            if (response.isSuccessful) {
                screen.onParkingFound(response.body().orEmpty())
            } else {
                // A refused search offers a retry, a network failure gets the network error, and
                // both carry RC_SEARCH.
                screen.dialogHelper?.showRetryError(true, RC_SEARCH)
            }
        }

        override fun onCallbackFailure(call: Call<List<ParkingPop>>, t: Throwable) {
            parent?.takeIf { it.isAdded }?.dialogHelper?.showNetworkError(true, RC_SEARCH)
        }
    }

    companion object {
        private val TAG: String = ParkingMapFragment::class.java.simpleName
        private const val STATE_MAP = "STATE_MAP"
        private const val RC_SEARCH = 1
        private const val RC_LOCATION = 2
        private const val LOADER_ASSET_DEVICE_MAP = 1
        /**
         * Two hours in milliseconds: 2 × 3,600,000 = 7,200,000.
         */
        private const val SEARCH_DURATION = 2 * 60 * 60 * 1000L
        private const val MAP_ZOOM = 14f

        fun newInstance() = ParkingMapFragment()
    }
}
