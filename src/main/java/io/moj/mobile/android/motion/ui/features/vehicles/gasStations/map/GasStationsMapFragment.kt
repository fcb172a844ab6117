/*
 * Shows gas stations on a map around a search point, with a bottom sheet for the selected station
 * and a bar showing the current sort and fuel filter. onCreate reads the arguments, and
 * onCreateView resolves the vehicle position and builds the map, bottom sheet and filter
 * presenters. onResume starts the asset loaders and calls syncData, whose gas station request
 * answers through OpisGasStationsCallback into onOpisGasStationsSuccess; that method sorts the
 * stations and hands them to the map and the sheet. Camera moves update searchLatLng and
 * searchRadius, and the location picker and filter dialogs report back through onActivityResult,
 * which clears old stations and calls syncData again. The lifecycle methods forward to
 * mapPresenter, so they rely on onCreateView having run first.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.gasStations.map

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.squareup.picasso.Picasso

import io.moj.java.sdk.model.Vehicle
import io.moj.java.sdk.model.enums.DistanceUnit
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.OpisGasStationsCallback
import io.moj.mobile.android.motion.data.loader.AssetDeviceMapLoaderCallbacks
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.AssetColor
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.data.model.opis.GasStation
import io.moj.mobile.android.motion.data.model.opis.UserTicket
import io.moj.mobile.android.motion.data.model.values.DisplayDetails
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.helper.GoogleApiClientHelper
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.GasStationsActivity
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.GasStationsFragment
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.filter.GasStationsFilterDialogFragment
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.list.GasStationsFilter
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.list.GasStationsSort
import io.moj.mobile.android.motion.ui.shared.AssetStatus
import io.moj.mobile.android.motion.ui.shared.MapConfiguration
import io.moj.mobile.android.motion.ui.shared.PicassoLoadBubbleIconsTarget
import io.moj.mobile.android.motion.ui.shared.PicassoLoadTarget
import io.moj.mobile.android.motion.ui.shared.addressPicker.HistoryGasStation
import io.moj.mobile.android.motion.ui.shared.addressPicker.LocationPickerDialogFragment
import io.moj.mobile.android.motion.util.LocationUtils
import io.moj.mobile.android.motion.util.MapMarkerUtils
import io.moj.mobile.android.motion.util.VehicleUtils
import io.moj.mobile.android.motion.util.extension.loadFrom
import io.moj.mobile.module.utility.android.extension.resolveColorAttr
import io.moj.mobile.module.utility.android.view.ProgressBarUtils

import org.koin.android.ext.android.getKoin

import retrofit2.Call
import retrofit2.Response

/**
 * Acts as the single listener for the map presenter, the bottom sheet, the asset loader, the gas
 * station callback, icon loading, menu items and the re-center button, so most state changes
 * arrive through the overrides below.
 */
class GasStationsMapFragment : BaseFragment(), GasStationsFragment, OpisGasStationsCallback.Listener, PicassoLoadTarget.Callback,
        AssetDeviceMapLoaderCallbacks.Listener, GasStationsMapPresenter.MapCallback,
        GasStationsMapBottomSheetPresenter.OnSelectionListener, MenuItem.OnMenuItemClickListener, View.OnClickListener {
    /**
     * Created in onCreateView. Every lifecycle override from onStart to onDestroyView calls it, so
     * none of them may run before the view exists.
     */
    lateinit var mapPresenter: GasStationsMapPresenter

    private lateinit var bottomSheetPresenter: GasStationsMapBottomSheetPresenter
    /**
     * Kept hidden while no station marker is selected and expanded by onGasStationMarkerSelected.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>

    /**
     * Read from the arguments and may be null. When it is set, onResume restarts the device
     * loader, and onAssetDeviceMapLoaded uses it to pick the vehicle for the title.
     */
    private var vehicleId: String? = null
    /**
     * Center of the next gas station query. It falls back to vehicleLatLng when the arguments
     * carry none, and it changes on camera moves, on a picked location or when the picker is
     * cancelled.
     */
    private var searchLatLng: LatLng? = null
    private var vehicle: Vehicle? = null
    /**
     * Taken from the activity's location, else from the last known user position. After assets
     * load, it may be replaced by the vehicle's own position.
     */
    private var vehicleLatLng: LatLng? = null

    /**
     * Chosen in onAssetDeviceMapLoaded. showLocationPickerDialog reads its location and vehicle
     * id.
     */
    private var selectedAsset: Asset? = null
    private lateinit var rootActivity: GasStationsActivity

    /**
     * Holds a reference to each icon target, keyed by asset id, while Picasso loads into it.
     * Picasso keeps targets only weakly, and a new load for the same asset replaces the entry.
     */
    private val imageTargetMap = HashMap<String, PicassoLoadBubbleIconsTarget<GasStationsMapFragment>>()
    /**
     * Last display details applied per asset id. updateImagesInMap compares against it so that
     * unchanged icons are not loaded again.
     */
    private val assetDisplayDetailsMap = HashMap<String, DisplayDetails>()

    /**
     * Resolved on first use. If getApp() returns null, this stays null and the icon loads in
     * updateImagesInMap are skipped.
     */
    private val picasso by lazy { getApp()?.getKoin()?.get<Picasso>() }

    /**
     * Last-resort center for the location picker when neither the user nor the selected asset has
     * a position.
     */
    private val centerLocation  = LatLng(0.0, 0.0)

    private lateinit var progressBar: ProgressBar
    private var menu: Menu? = null

    private lateinit var btnReCenter: Button

    private var sort: GasStationsSort = GasStationsSort.NEARBY
    private var filter: GasStationsFilter = GasStationsFilter.Unleaded

    /**
     * Search radius in miles, converted from meters in onNewMapCenterPoint. It is sent as text
     * with every nearby request.
     */
    private var searchRadius: Double = 5.0

    override fun context(): Context? = context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this the options menu callbacks below are never invoked.
        setHasOptionsMenu(true)

        vehicleId = arguments?.getString(VEHICLE_ID)
        searchLatLng = arguments?.getParcelable(SEARCH_LATLNG)
        // Both enums travel as ordinals, matching newArguments. A missing key yields index 0 for
        // the filter and index 1 for the sort; for example, the bundle from
        // newArguments(vehicleId) holds only VEHICLE_ID, so both defaults apply.
        filter = GasStationsFilter.values()[arguments?.getInt(GAS_STATION_FILTER, 0) ?: 0]
        sort = GasStationsSort.values()[arguments?.getInt(GAS_STATION_SORT, 1) ?: 1]

        // The host must be a GasStationsActivity, or this cast throws. onActivityResult uses it to
        // update the toolbar.
        rootActivity = activity as GasStationsActivity

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_gas_stations_map, container, false)
        btnReCenter = view.findViewById<Button>(R.id.btn_re_center).apply {
            setOnClickListener(this@GasStationsMapFragment)
        }
        progressBar = view.findViewById(R.id.img_spinner)
        ProgressBarUtils.applyTint(
            progressBar,
            context!!.resolveColorAttr(R.attr.primaryBackgroundColor)
        )

        (activity as GasStationsActivity).location?.run {
            vehicleLatLng = LatLng(latitude, longitude)
        }?: run {
            vehicleLatLng = getKoin().get<GoogleApiClientHelper>().lastUserLatLng
        }

        if (searchLatLng == null) {
            searchLatLng = vehicleLatLng
        }

        val bottomSheet = view.findViewById<View>(R.id.bottom_sheet)
        bottomSheetPresenter = GasStationsMapBottomSheetPresenter(bottomSheet).apply {
            setListener(this@GasStationsMapFragment)
        }

        // Starts hidden until a marker is selected.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet).apply { state =
                BottomSheetBehavior.STATE_HIDDEN }

        val mapContainer = view.findViewById<FrameLayout>(com.metropcs.metrosmartride.R.id.container_map)

        // The initial camera sits at the last user position and follows the user. Animation is
        // applied to every camera move except the first.
        val configuration = MapConfiguration.Builder()
                .initialCamera(getKoin().get<GoogleApiClientHelper>().lastUserLatLng)
                .cameraMode(MapConfiguration.AutoCameraMode.USER)
                .cameraAnimation(MapConfiguration.CameraAnimation.ALL_BUT_FIRST)
                .build()

        // selectedAssetId is set before onCreate and the callback after it. The presenter's filter
        // mirrors the fragment's, so that station markers match the query.
        mapPresenter = GasStationsMapPresenter(childFragmentManager, mapContainer, configuration).apply {
            selectedAssetId = vehicleId
            onCreate()

            callback = this@GasStationsMapFragment

            center = searchLatLng ?: vehicleLatLng
            userLocation = getKoin().get<GoogleApiClientHelper>().lastUserLatLng?.let {
                LatLng(it.latitude, it.longitude)
            }
            this.filter = this@GasStationsMapFragment.filter
        }

        // The bar starts out showing the sort and filter read from the arguments.
        filterPresenter = GasStationsFilterPresenter(view, this).apply {
            updateSort(sort)
            updateFilter(filter)
        }

        prepareSearchHereButton(view)

        return view
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Re-centering needs a known vehicle position. Without one, the tap does nothing, and
            // any other view id is ignored.
            R.id.btn_re_center -> vehicleLatLng?.run { mapPresenter.recenter(this) }
            else -> {
            }
        }
    }

    /**
     * Makes the search-here control visible. A tap queries with whatever searchLatLng and
     * searchRadius the last camera move stored.
     */
    private fun prepareSearchHereButton(root: View) {
        val searchButton = root.findViewById<LinearLayout>(R.id.container_search)
        searchButton.apply {
            visibility = View.VISIBLE
            setOnClickListener {
                syncData(REQUEST_CODE_GAS_STATIONS_NEARBY)
            }
        }

    }

    /**
     * Passes a station chosen in the bottom sheet on to the map presenter.
     */
    override fun onGasStationSelected(gasStation: GasStation) {
        mapPresenter.onGasStationSelectedByBottomSlider(gasStation)
    }

    /**
     * A station without a price opens its details with an empty price string.
     */
    override fun onGasStationClicked(gasStation: HistoryGasStation) {
        (activity as GasStationsActivity).openGasStationDetails(gasStation.gasStation, gasStation.price ?: "")
    }

    /**
     * Resets the search to the vehicle position and reloads. onActivityResult calls this when the
     * location picker is cancelled.
     */
    override fun onClose() {
        searchLatLng = vehicleLatLng
        syncData(REQUEST_CODE_GAS_STATIONS_NEARBY)
    }

    companion object {
        /**
         * Fraction of the current radius. onNewMapCenterPoint uses it to decide whether a camera
         * change is large enough to record.
         */
        private const val RADIUS_CHANGE_DELTA = 0.1

        private const val VEHICLE_ID = "VEHICLE_ID"
        private const val SEARCH_LATLNG = "SEARCH_LATLNG"
        private const val GAS_STATION_FILTER = "GAS_STATION_FILTER"
        private const val GAS_STATION_SORT = "GAS_STATION_SORT"

        const val REQUEST_CODE_LOCATION = 2
        /**
         * REQUEST_CODE_FILTER and REQUEST_CODE_GAS_STATIONS_NEARBY share the value 1. The first is
         * only compared in onActivityResult and the second only in syncData.
         */
        private const val REQUEST_CODE_FILTER = 1
        private const val REQUEST_CODE_API_OPIS_GAS_STATIONS_FOR_LOW_FUEL = 0
        const val REQUEST_CODE_GAS_STATIONS_NEARBY = 1

        /**
         * Both ids use AssetDeviceMapLoaderCallbacks, so either loader reports through
         * onAssetDeviceMapLoaded.
         */
        private const val LOADER_ID_ASSET_DEVICE_MAP = 0
        private const val LOADER_ID_DEVICE = 1

        fun newInstance(
            vehicleId: String?,
            searchLatLng: LatLng?,
            filter: GasStationsFilter,
            sort: GasStationsSort
        ): GasStationsMapFragment {
            return GasStationsMapFragment().apply {
                // The filter and sort are stored as ordinals, and onCreate turns them back into
                // enum values by index.
                arguments = newArguments(vehicleId, searchLatLng, filter, sort)
            }
        }

        fun newArguments(
            vehicleId: String?,
            searchLatLng: LatLng?,
            filter: GasStationsFilter,
            sort: GasStationsSort
        ): Bundle {
            val bundle = Bundle()
            bundle.putString(VEHICLE_ID, vehicleId)
            // A null searchLatLng is stored as null, and onCreate then falls back to the vehicle
            // position.
            bundle.putParcelable(SEARCH_LATLNG, searchLatLng)
            bundle.putInt(GAS_STATION_FILTER, filter.ordinal)
            bundle.putInt(GAS_STATION_SORT, sort.ordinal)
            return bundle
        }

        fun newInstance(vehicleId: String?): GasStationsMapFragment {
            return GasStationsMapFragment().apply {
                // Only the vehicle id is passed, so onCreate uses the default filter and sort
                // ordinals.
                arguments = newArguments(vehicleId)
            }
        }

        fun newArguments(vehicleId: String?): Bundle {
            val bundle = Bundle()
            // A null vehicleId leaves the bundle empty.
            vehicleId?.run {
                bundle.putString(VEHICLE_ID, this)
            }
            return bundle
        }

    }

    override fun onResume() {
        super.onResume()

        mapPresenter.onResume()

        // The tags and request codes match those cleared in onPause.
        restoreTargetFragment(LocationPickerDialogFragment.TAG, this, REQUEST_CODE_LOCATION)
        restoreTargetFragment("TAG_GAS_STATIONS_FILTER_DIALOG", this, REQUEST_CODE_FILTER)

        // initLoader keeps an existing loader with this id and its data. The device loader below
        // is restarted so that fresh data is loaded on each resume.
        loaderManager.initLoader(
            LOADER_ID_ASSET_DEVICE_MAP, null, AssetDeviceMapLoaderCallbacks(requireContext(), this)
        )

        syncData(REQUEST_CODE_GAS_STATIONS_NEARBY)
        // Each resume starts with no selected marker and a hidden bottom sheet.
        onMarkerSelectionCleared()

        context?.apply {
            if (vehicleId != null) {
                // The spinner is shared. syncData also shows it, and onAssetDeviceMapLoaded,
                // onOpisGasStationsSuccess and onOpisGasStationsError each hide it, so whichever
                // finishes first hides it.
                progressBar.visibility = View.VISIBLE
                loaderManager.restartLoader(LOADER_ID_DEVICE, Bundle.EMPTY, AssetDeviceMapLoaderCallbacks(this, this@GasStationsMapFragment))
            }
        }
    }

    fun getFragmentLayout(): Int {
        return R.layout.fragment_opis_landing
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        // Kept so that onActivityResult can hide the search item after a location has been picked.
        this.menu = menu

        inflater.inflate(R.menu.menu_gas_stations_list, menu)

        // Both items report to onMenuItemClick rather than onOptionsItemSelected.
        menu.run {
            findItem(R.id.action_search).apply {
                setOnMenuItemClickListener(this@GasStationsMapFragment)
            }
            findItem(R.id.action_filter).apply {
                setOnMenuItemClickListener(this@GasStationsMapFragment)
            }
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up button goes back. Every other item falls through to the superclass.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun showLocationPickerDialog() {
        activity?.supportFragmentManager?.let { fragmentManager ->

            val fragment = fragmentManager.findFragmentByTag(LocationPickerDialogFragment.TAG)
            // Shows a new picker only when none with this tag is resumed, so repeated taps do not
            // stack dialogs.
            if (fragment == null || !fragment.isResumed) {
                // vehicleName holds the selected asset's location as a LatLng, not a name.
                val vehicleName = selectedAsset?.location?.let { LocationUtils.toLatLng(it) }

                val userLocation =
                    getKoin().get<GoogleApiClientHelper>().lastUserLocation?.let { LatLng(it.latitude, it.longitude) }

                // Centered on the user position, else on the selected asset's position, else on
                // (0, 0).
                val center = userLocation
                        ?: vehicleName
                        ?: centerLocation

                LocationPickerDialogFragment.newInstance(userLocation, vehicleName, center, selectedAsset?.vehicle?.vehicle?.id)
                        .apply {
                            setTargetFragment(this@GasStationsMapFragment, REQUEST_CODE_LOCATION)
                        }
                        .show(fragmentManager, LocationPickerDialogFragment.TAG)
            }
        }
    }

    lateinit var filterPresenter: GasStationsFilterPresenter

    /**
     * Picks the vehicle asset with the latest last contact time among those with a GPS-locked
     * location. A null list or no match gives null, and a missing contact time counts as 0, so
     * such an asset is never picked. Example: A (contact 100, locked), B (200, not locked) and C
     * (150, locked) give C. Ties keep the earlier asset because the comparison is strict.
     */
    private fun findNextBestAssetToSelect(assets: List<Asset>?): Asset? {
        var asset: Asset? = null

        if (assets == null) {
            return null
        }

        assets.filter { it.isVehicle }.forEach { a ->
            val lastContactMillis = asset?.lastContactTimeAsLong ?: 0
            if ((a.lastContactTimeAsLong
                            ?: 0) > lastContactMillis && a.location != null && LocationUtils.isGPSLocked(
                            a.location!!
                    )
            ) {
                asset = a
            }
        }

        return asset
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // Every branch returns true, so every click is consumed here.
            R.id.action_search -> run {
                showLocationPickerDialog()
            }
            R.id.action_filter -> run {
                // Opens the filter dialog with the sort and filter currently shown in the bar. Its
                // result comes back under REQUEST_CODE_FILTER.
                activity?.supportFragmentManager?.let { fragmentManager ->
                    val sort = filterPresenter.sort
                    GasStationsFilterDialogFragment.newInstance(sort, filterPresenter.filter, false).apply {
                        setTargetFragment(this@GasStationsMapFragment, REQUEST_CODE_FILTER)
                        show(fragmentManager, "TAG_GAS_STATIONS_FILTER_DIALOG")
                    }
                }
            }
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            // Cancelling the picker detaches it from this fragment and resets the search to the
            // vehicle position.
            requestCode == REQUEST_CODE_LOCATION && resultCode == Activity.RESULT_CANCELED -> {
                fragmentManager?.
                        findFragmentByTag(LocationPickerDialogFragment.TAG)
                        ?.setTargetFragment(null, requestCode)
                onClose()
            }
            requestCode == REQUEST_CODE_FILTER && resultCode == Activity.RESULT_OK -> {
                // The result intent must carry both extras, because a missing one is cast to a
                // non-null type and throws.
                filter = data?.getSerializableExtra("EXTRA_FILTER_CRITERIA") as GasStationsFilter
                sort = data?.getSerializableExtra("EXTRA_SORT_CRITERIA") as GasStationsSort

                // Old stations and the selection are cleared before the new query, so markers from
                // the previous filter do not stay on the map.
                mapPresenter.clearGasStations()
                mapPresenter.filter = filter

                bottomSheetPresenter.clearGasStations()

                onMarkerSelectionCleared()

                fragmentManager?.
                        findFragmentByTag("TAG_GAS_STATIONS_FILTER_DIALOG")
                        ?.setTargetFragment(null, requestCode)
                syncData(REQUEST_CODE_GAS_STATIONS_NEARBY)
            }
            requestCode == REQUEST_CODE_LOCATION && resultCode == Activity.RESULT_OK -> {
                // The picked point becomes the search center, and the toolbar shows its address.
                searchLatLng = LocationPickerDialogFragment.getLocationFromResultBundle(data)
                rootActivity.setupSearchResultsToolbar(
                    LocationPickerDialogFragment.getAddressFromResultBundle(data)
                )

                mapPresenter.clearGasStations()
                searchLatLng?.run {
                    mapPresenter.recenter(this)
                }

                bottomSheetPresenter.clearGasStations()

                onMarkerSelectionCleared()

                // The search item is hidden once a location has been picked.
                menu?.findItem(R.id.action_search)?.apply {
                    isVisible = false
                }

                fragmentManager?.
                        findFragmentByTag(LocationPickerDialogFragment.TAG)
                        ?.setTargetFragment(null, requestCode)
                syncData(REQUEST_CODE_GAS_STATIONS_NEARBY)
            }
            else -> {
            }
        }
    }


    override fun syncData(requestCode: Int) {
        // Only REQUEST_CODE_GAS_STATIONS_NEARBY does anything; any other code is ignored. A null
        // searchLatLng or vehicleLatLng reaches the request as the text "null", because toString is
        // called on a nullable Double.
        when (requestCode) {
            // Reloads the gas stations around the current search location
            REQUEST_CODE_GAS_STATIONS_NEARBY -> {
                progressBar.visibility = View.VISIBLE

                // The request carries the filter's enum name as the product, together with the
                // radius in miles and the vehicle position. The callback routes the answer to
                // onOpisGasStationsSuccess or onOpisGasStationsError.
                val api = getKoin().get<MojioClient>().opisApi

                api?.getByLatLongSortByProductWithDistance(
                        latitude = searchLatLng?.latitude.toString(),
                        longitude = searchLatLng?.longitude.toString(),
                        product = filter.name,
                        radius = searchRadius.toString(),
                        vehicleLatitude = vehicleLatLng?.latitude.toString(),
                        vehicleLongitude = vehicleLatLng?.longitude.toString()
                )?.enqueue(
                        OpisGasStationsCallback(this, REQUEST_CODE_API_OPIS_GAS_STATIONS_FOR_LOW_FUEL)
                )
            }
        }
    }

    /**
     * The map presenter needs each lifecycle event forwarded, from here through onDestroyView.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        mapPresenter.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()

        mapPresenter.onLowMemory()
    }

    override fun onStart() {
        super.onStart()
        mapPresenter.onStart()
    }

    override fun onStop() {
        super.onStop()
        mapPresenter.onStop()
    }

    override fun onPause() {
        super.onPause()
        mapPresenter.onPause()

        // Detaches both dialogs from this fragment while paused. onResume re-attaches both of
        // them.
        fragmentManager?.apply {
            findFragmentByTag(LocationPickerDialogFragment.TAG)?.setTargetFragment(null, REQUEST_CODE_LOCATION)
            findFragmentByTag("TAG_GAS_STATIONS_FILTER_DIALOG")?.setTargetFragment(null, REQUEST_CODE_FILTER)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        mapPresenter.onDestroyView()
    }

    /**
     * The presenter decides whether the re-center button shows, both at the start and at the end
     * of a camera move.
     */
    override fun onStartedMovingMap(enableRecenterButton: Boolean) {
        btnReCenter.visibility = if (enableRecenterButton) View.VISIBLE else View.GONE
    }

    override fun onFinishedMovingMap(enableRecenterButton: Boolean) {
        btnReCenter.visibility = if (enableRecenterButton) View.VISIBLE else View.GONE
    }

    override fun onNewMapCenterPoint(position: LatLng, radius: Double, onCameraIdle: Boolean) {
        // The camera radius arrives in meters and is compared in miles. Example with searchRadius
        // 5.0 at the same center: 4.8 gives 0.2 < 0.5 and is ignored, 4.0 gives 1.0 and passes,
        // and 6.0 gives -1.0 and is also ignored.
        val rad = DistanceUnit.METERS.convertTo(DistanceUnit.MILES).convert(radius.toFloat()).toDouble()
        // Ignore camera moves that keep the same center and barely shrink the radius
        if (mapPresenter.isTheSameLocation(position, searchLatLng) && searchRadius - rad < searchRadius * RADIUS_CHANGE_DELTA) {
            return
        }

        // Only stores the new center and radius. No request is sent here; the next sync, such as a
        // tap on the search-here button, uses them.
        if (!onCameraIdle) {
            onMarkerSelectionCleared()
            searchLatLng = position
            searchRadius = rad
        }
    }

    /**
     * A tapped marker fills the bottom sheet and expands it.
     */
    override fun onGasStationMarkerSelected(gasStation: GasStation) {
        bottomSheetPresenter.setGasStation(gasStation)
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    override fun onMarkerSelectionCleared() {
        // Clears the map selection as well as hiding the sheet. Resume, filter and location
        // changes and camera moves all call this.
        mapPresenter.selectedAssetId = null
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    override fun onBitmapsLoaded(asset: Asset, bitmapMap: HashMap<AssetStatus, Bitmap?>) {
        // Called by the icon targets from updateImagesInMap. The asset must have a non-null id.
        mapPresenter.loadBitmapsIntoMap(asset.id!!, bitmapMap)
    }

    private fun updateImagesInMap(assets: List<Asset>?) {
        val assetsToUpdate = arrayListOf<Asset>()

        if (assets != null) {
            for (asset in assets) {
                // An asset without display details is compared as a default DisplayDetails.
                val displayDetails = asset.displayDetails ?: DisplayDetails()
                val assetId = asset.id!!
                // Skips assets whose cached profile image URL, color and icon all equal the new
                // ones.
                if (assetDisplayDetailsMap[assetId] != null) {
                    if (assetDisplayDetailsMap[assetId]?.profileImageUrl == displayDetails.profileImageUrl &&
                            assetDisplayDetailsMap[assetId]?.color == displayDetails.color &&
                            assetDisplayDetailsMap[assetId]?.icon == displayDetails.icon) {
                        continue
                    }
                }

                // A cached asset whose new color is the default keeps its previous icon and is not
                // reloaded.
                if (assetDisplayDetailsMap[assetId] != null && AssetColor.DEFAULT.key == displayDetails.color) {
                    continue
                }

                assetDisplayDetailsMap[assetId] = displayDetails
                assetsToUpdate.add(asset)
            }
        }

        for (asset in assetsToUpdate) {
            val assetId = asset.id!!
            // The target is stored before loading starts. It later calls onBitmapsLoaded.
            imageTargetMap[assetId] = PicassoLoadBubbleIconsTarget(this, asset, MapMarkerUtils.IconSize.LARGE)
            picasso?.loadFrom(asset.displayDetails, imageTargetMap[assetId])
        }
    }

    override fun onToggleViewClicked() {
        (activity as GasStationsActivity).onShowListClicked(searchLatLng, filter, sort)
    }

    override fun onAssetDeviceMapLoaded(assetDeviceMap: AssetDeviceMap?, firstTimeLoad: Boolean) {
        progressBar.visibility = View.GONE

        // Prefers the asset saved in the SELECTED_ASSET preference and otherwise picks the best
        // candidate. A null map gives null.
        selectedAsset = if (assetDeviceMap != null) {
            assetDeviceMap.getAsset(Preference.SELECTED_ASSET.getValue(context!!))
                    ?: findNextBestAssetToSelect(assetDeviceMap.assets)
        } else {
            findNextBestAssetToSelect(assetDeviceMap?.assets)
        }

        // The title uses the vehicle of the asset matching vehicleId, which is null when no asset
        // matches.
        vehicle = ((assetDeviceMap?.getAsset(vehicleId))?.vehicle?.vehicle)

        (activity as GasStationsActivity).setTitleAndSubtitle(
            VehicleUtils.normalizeVehicleName(context!!, vehicle),
            getString(R.string.landing_gas_stations)
        )

        // When UserTicket has a value, the vehicle's own position replaces vehicleLatLng, and both
        // lat and lng must then be non-null. A vehicle without a location falls back to the last
        // user position.
        if (!TextUtils.isEmpty(UserTicket.value)) {
            vehicle?.location?.run {
                vehicleLatLng = LatLng(this.lat!!.toDouble(), this.lng!!.toDouble())
            }?: run {
                vehicleLatLng = getKoin().get<GoogleApiClientHelper>().lastUserLatLng
            }
        }

        updateImagesInMap(assetDeviceMap?.assets)

        // The map selection follows vehicleId only on the first load, so later reloads do not
        // override a cleared selection.
        if (firstTimeLoad) {
            mapPresenter.selectedAssetId = vehicleId
        }

        mapPresenter.setAssetDeviceMap(assetDeviceMap, true)
    }

    override fun onOpisGasStationsSuccess(gasStations: List<GasStation>) {
        progressBar.visibility = View.GONE

        // The bar is refreshed to show the sort and filter these results were fetched with.
        filterPresenter.updateSort(sort)
        filterPresenter.updateFilter(filter)

        val sortedStations = when (sort) {
            // Price sorting is ascending by the price of the filtered product, so each station
            // must have that price, or the !! throws.
            GasStationsSort.PRICE -> gasStations.sortedWith(
                    Comparator { obj: GasStation, other: GasStation ->
                        val o = when (filter) {
                            GasStationsFilter.Midgrade -> obj.midGradePrice!!
                            GasStationsFilter.Premium -> obj.premiumPrice!!
                            GasStationsFilter.Diesel -> obj.dieselPrice!!
                            GasStationsFilter.Unleaded -> obj.unleadedPrice!!
                        }
                        val t = when (filter) {
                            GasStationsFilter.Midgrade -> other.midGradePrice!!
                            GasStationsFilter.Premium -> other.premiumPrice!!
                            GasStationsFilter.Diesel -> other.dieselPrice!!
                            GasStationsFilter.Unleaded -> other.unleadedPrice!!
                        }
                        o.compareTo(t)
                    })
            GasStationsSort.NEARBY -> gasStations.sortedBy { it.distanceToStation }
        }

        mapPresenter.filter = filter
        // The map gets the list in the chosen order, but the bottom sheet always gets it ordered
        // by distance.
        mapPresenter.setGasStations(sortedStations)

        bottomSheetPresenter.setGasStations(sortedStations.sortedBy { it.distanceToStation }, filter)
    }

    override fun onOpisGasStationsError(call: Call<String>?, response: Response<String>?) {
        progressBar.visibility = View.GONE
        // Stations already on the map stay in place. Only the spinner is hidden, and an error
        // dialog is shown.
        dialogHelper?.showErrorMessageDialog(R.string.dialog_title_network_error, getString(R.string.error_network), true)
    }
}
