/*
 * Shows a list of gas stations around a search point and lets the user change the fuel filter, the
 * sort order and the search location. onCreate takes the vehicle location, vehicle id, search
 * point and filter settings from the arguments, falling back to stored preferences and the user's
 * last location. onResume starts the asset loader and calls syncData, which enqueues a station
 * request whose callback sorts the results and hands them to the presenter. The filter and
 * location-picker dialogs report back through onActivityResult, which updates the fields and
 * requests again; onDestroy saves the filter and sort to preferences.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.gasStations.list

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.google.android.gms.maps.model.LatLng

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.OpisGasStationsCallback
import io.moj.mobile.android.motion.data.loader.AssetDeviceMapLoaderCallbacks
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.data.model.opis.GasStation
import io.moj.mobile.android.motion.data.model.opis.UserTicket
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.helper.ApptentiveEvent
import io.moj.mobile.android.motion.helper.ApptentiveManager
import io.moj.mobile.android.motion.helper.GoogleApiClientHelper
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.GasStationsActivity
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.GasStationsFragment
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.filter.GasStationsFilterDialogFragment
import io.moj.mobile.android.motion.ui.shared.addressPicker.LocationPickerDialogFragment
import io.moj.mobile.android.motion.util.LocationUtils
import io.moj.mobile.android.motion.util.VehicleUtils

import org.koin.android.ext.android.get

import retrofit2.Call
import retrofit2.Response

class GasStationsListFragment :
    BaseFragment(),
    GasStationsFragment,
    OpisGasStationsCallback.Listener,
    MenuItem.OnMenuItemClickListener,
    AssetDeviceMapLoaderCallbacks.Listener {

    /**
     * Inflated in onCreateView and passed to the presenter; as a lateinit, it must not be read
     * before that.
     */
    private lateinit var root: View
    private lateinit var rootActivity: GasStationsActivity
    /**
     * Built in onCreateView; callbacks that use it, such as onOpisGasStationsSuccess, rely on the
     * view already existing.
     */
    private lateinit var presenter: GasStationsListPresenter

    /**
     * Set in onAssetDeviceMapLoaded; until then it is null, and the location picker opens without
     * a vehicle location.
     */
    private var selectedAsset: Asset? = null
    private var vehicleId: String? = null

    /**
     * Non-null once onCreate has run, because both branches of its assignment produce a LatLng.
     */
    private var vehicleLatLng: LatLng? = null

    /**
     * The point stations are searched around. It starts as the vehicle location unless a search
     * point was passed in, and the location picker or onClose can change it.
     */
    private var searchLatLng: LatLng? = null

    private var sort: GasStationsSort = GasStationsSort.NEARBY
    private var filter: GasStationsFilter = GasStationsFilter.Unleaded
    /**
     * Fallback map center for the location picker when neither a user location nor a vehicle
     * location is known.
     */
    private val centerLocation = LatLng(0.0, 0.0)

    /**
     * Kept from onCreateOptionsMenu so the search item can be hidden after a picked location is
     * applied.
     */
    private var menu: Menu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        getApp()?.get<ApptentiveManager>()?.engage(ApptentiveEvent.GAS_STATIONS_LIST_SCREEN)

        setHasOptionsMenu(true)

        // The cast means this fragment can only be hosted by GasStationsActivity.
        rootActivity = activity as GasStationsActivity
        // A passed-in vehicle location takes priority; otherwise the user's last known location is
        // used.
        vehicleLatLng = arguments?.getParcelable<Location>(VEHICLE_LOCATION)?.let {
            LatLng(
                it.latitude,
                it.longitude
            )
        } ?: run {
            val userLocation = get<GoogleApiClientHelper>().lastUserLocation ?: Location("")
            LatLng(
                userLocation.latitude,
                userLocation.longitude
            )
        }
        vehicleId = arguments?.getString(VEHICLE_ID)
        searchLatLng = arguments?.getParcelable(SEARCH_LATLNG)

        // Must run before any request so syncData sends the right fuel filter.
        loadFilter()

        // This check comes after both the vehicle location and the argument are read, so an
        // explicit search point always wins.
        if (searchLatLng == null) {
            // no search location given, so search around the vehicle location
            searchLatLng = vehicleLatLng
        }
    }

    private fun loadFilter() {
        // getInt returns -1 when the key is missing, which happens with the two-argument
        // newInstance. A null index means there is no arguments bundle at all.
        val filterIndex = arguments?.getInt(GAS_STATION_FILTER, -1)
        val sortIndex = arguments?.getInt(GAS_STATION_SORT, -1)
        val prefs = Preference.getPrefs(context)

        // A stored index is used only when the argument exists and is -1. A null bundle falls to
        // values()[0], and an argument ordinal of 2 reads values()[2].
        filter = if (filterIndex == null || filterIndex != -1) {
            GasStationsFilter.values()[filterIndex ?: 0]
        } else {
            GasStationsFilter.values()[prefs?.getInt(GAS_STATION_FILTER_PREF, 0) ?: 0]
        }

        // The same rule as for the filter, but the stored sort defaults to index 1 rather than 0.
        sort = if (sortIndex == null || sortIndex != -1) {
            GasStationsSort.values()[sortIndex ?: 0]
        } else {
            GasStationsSort.values()[prefs?.getInt(GAS_STATION_SORT_PREF, 1) ?: 1]
        }
    }

    private fun storeFilter() {
        val prefs = Preference.getPrefs(context)
        // Ordinals are stored, so loadFilter can read them back through values() by index.
        prefs?.edit()?.putInt(GAS_STATION_SORT_PREF, sort.ordinal)?.apply()
        prefs?.edit()?.putInt(GAS_STATION_FILTER_PREF, filter.ordinal)?.apply()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_gas_stations_list, container, false)
        presenter = GasStationsListPresenter(root, this)

        return root
    }

    override fun onResume() {
        super.onResume()

        // Attaches a filter dialog that is already showing again to this fragment, so its result
        // reaches onActivityResult. This pairs with the null target set in onPause.
        val gasStationsFilterDialogFragment = fragmentManager?.findFragmentByTag(TAG_GAS_STATIONS_FILTER_DIALOG)
        gasStationsFilterDialogFragment?.setTargetFragment(this, REQUEST_CODE_FILTER)

        restoreTargetFragment(
                LocationPickerDialogFragment.TAG,
                this,
                REQUEST_CODE_LOCATION
        )
        // The loader is destroyed again in onAssetDeviceMapLoaded, so each resume starts a fresh
        // load.
        loaderManager.initLoader(LOADER_ID_ASSET_DEVICE_MAP,null, AssetDeviceMapLoaderCallbacks(context!!, this))
        // Reloads the stations on every resume with the current search point, filter and sort.
        syncData(REQUEST_CODE_GAS_STATIONS_NEARBY)
    }

    override fun onPause() {
        super.onPause()

        // Clears the dialogs' targets while this fragment is paused; onResume sets them again.
        val locationPickerDialogFragment = fragmentManager?.findFragmentByTag(LocationPickerDialogFragment.TAG)
        locationPickerDialogFragment?.setTargetFragment(
                null,
                REQUEST_CODE_LOCATION
        )

        val gasStationsFilterDialogFragment = fragmentManager?.findFragmentByTag(TAG_GAS_STATIONS_FILTER_DIALOG)
        gasStationsFilterDialogFragment?.setTargetFragment(null, REQUEST_CODE_FILTER)
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_filter -> activity?.supportFragmentManager?.let { fm ->
                val dialog = GasStationsFilterDialogFragment.newInstance(presenter.sort, presenter.filter)
                dialog.setTargetFragment(this, REQUEST_CODE_FILTER)
                dialog.show(fm, TAG_GAS_STATIONS_FILTER_DIALOG)
            }
            R.id.action_search -> showLocationPickerDialog()
        }
        // Always consumed, including for item ids that are not handled.
        return true
    }

    override fun syncData(requestCode: Int) {
        when (requestCode) {
            REQUEST_CODE_GAS_STATIONS_NEARBY -> {

                val userLocation = get<GoogleApiClientHelper>().lastUserLocation ?: Location("")

                // Without a user ticket no request is made and no progress dialog appears, so the
                // list keeps what it last showed.
                if (UserTicket.value != null) {
                    get<MojioClient>().opisApi?.getByLatLongSortByProductWithDistance(
                        null,
                        searchLatLng?.latitude.toString(),
                        searchLatLng?.longitude.toString(),
                        filter.name,
                        null,
                        null,
                        vehicleLatLng?.let { it.latitude.toString() }
                            ?: run { userLocation.latitude.toString() }, vehicleLatLng?.let { it.longitude.toString() }
                            ?: run { userLocation.longitude.toString() }

                    )
                        ?.let { call ->
                            dialogHelper?.showProgress(R.string.loading)
                            // The progress dialog is shown only when a call was built. Both
                            // callback methods dismiss it.
                            call.enqueue(OpisGasStationsCallback(this, REQUEST_CODE_GAS_STATIONS_NEARBY))
                        }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        this.menu = menu
        inflater.inflate(R.menu.menu_gas_stations_list, menu)
        // The menu is kept so the search item can be hidden later, and both items are routed to
        // onMenuItemClick.
        menu.findItem(R.id.action_search).setOnMenuItemClickListener(this)
        menu.findItem(R.id.action_filter).setOnMenuItemClickListener(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            // Cancelling the picker sends the search back to the vehicle location through onClose
            // and reloads the list.
            requestCode == REQUEST_CODE_LOCATION && resultCode == Activity.RESULT_CANCELED -> {
                val locationPickerDialogFragment = fragmentManager?.findFragmentByTag(LocationPickerDialogFragment.TAG)
                locationPickerDialogFragment?.setTargetFragment(null, requestCode)
                onClose()
            }
            // Filter dialog results arrive under this code because REQUEST_CODE_FILTER has the
            // same value, 1.
            requestCode == REQUEST_CODE_GAS_STATIONS_NEARBY && resultCode == Activity.RESULT_OK -> {
                filter = (data?.getSerializableExtra("EXTRA_FILTER_CRITERIA") as GasStationsFilter)
                sort = (data?.getSerializableExtra("EXTRA_SORT_CRITERIA") as GasStationsSort)
                val gasStationsFilterDialogFragment = fragmentManager?.findFragmentByTag(TAG_GAS_STATIONS_FILTER_DIALOG)
                gasStationsFilterDialogFragment?.setTargetFragment(null, requestCode)
                syncData(REQUEST_CODE_GAS_STATIONS_NEARBY)
            }
            // A picked location replaces the search point and the toolbar shows its address. The
            // search item is hidden before the stations are fetched again.
            requestCode == REQUEST_CODE_LOCATION && resultCode == Activity.RESULT_OK -> {
                searchLatLng = LocationPickerDialogFragment.getLocationFromResultBundle(data)
                rootActivity.setupSearchResultsToolbar(LocationPickerDialogFragment.getAddressFromResultBundle(data))

                val locationPickerDialogFragment = fragmentManager?.findFragmentByTag(LocationPickerDialogFragment.TAG)
                locationPickerDialogFragment?.setTargetFragment(null, requestCode)

                menu?.findItem(R.id.action_search)?.isVisible = false

                syncData(REQUEST_CODE_GAS_STATIONS_NEARBY)
            }
        }
    }

    override fun onDestroy() {
        // Runs before super.onDestroy, so the last filter and sort are stored while the fragment
        // still has its context.
        storeFilter()
        super.onDestroy()
    }

    override fun onOpisGasStationsSuccess(gasStations: List<GasStation>) {
        dialogHelper?.dismissProgress()

        // Updates the presenter's sort and filter before it receives stations, so both match the
        // order of the list.
        presenter.updateSort(sort)
        presenter.updateFilter(filter)

        // Both orders are ascending. For example, with PRICE and Premium, stations priced 3.1 and
        // 2.9 come out as 2.9 and then 3.1; NEARBY orders stations by distanceToStation.
        val sortedStations = when (sort) {
            GasStationsSort.NEARBY -> gasStations.sortedBy { it.distanceToStation }
            GasStationsSort.PRICE -> gasStations
                .sortedBy {
                    when (filter) {
                        GasStationsFilter.Unleaded -> it.unleadedPrice as Float
                        GasStationsFilter.Midgrade -> it.midGradePrice as Float
                        GasStationsFilter.Premium -> it.premiumPrice as Float
                        GasStationsFilter.Diesel -> it.dieselPrice as Float
                    }
                }
        }

        presenter.updateStations(sortedStations)
    }

    /**
     * Any failure clears the progress dialog and shows a network error; the list is left as it
     * was.
     */
    override fun onOpisGasStationsError(call: Call<String>?, response: Response<String>?) {
        dialogHelper?.dismissProgress()
        dialogHelper?.showErrorMessageDialog(
                R.string.dialog_title_network_error,
                getString(R.string.error_network),
                true
        )
    }

    fun onGasStationClick(station: GasStation, displayedPrice: String) {
        (activity as GasStationsActivity).openGasStationDetails(station, displayedPrice)
    }

    /**
     * Goes back to searching around the vehicle location, as when the picker is cancelled.
     */
    override fun onClose() {
        searchLatLng = vehicleLatLng
        syncData(REQUEST_CODE_GAS_STATIONS_NEARBY)
    }

    override fun showLocationPickerDialog() {
        val fm = activity?.supportFragmentManager

        if (fm != null) {
            val dialog = fm.findFragmentByTag(LocationPickerDialogFragment.TAG)

            // A new picker opens only when none exists or the existing one is not resumed, which
            // stops two pickers stacking.
            if (dialog == null || !dialog.isResumed) {
                val selectedAssetLatLng  = selectedAsset?.location?.let { LocationUtils.toLatLng(it) }
                val lastKnownUserLocation = get<GoogleApiClientHelper>().lastUserLocation?.let {
                    LatLng(it.latitude, it.longitude)
                }
                // The user's location is preferred over the vehicle's location for the
                // preselection; the center falls back to (0, 0) only if both are missing.
                val preselectedLocation = lastKnownUserLocation ?: selectedAssetLatLng
                val center = preselectedLocation ?: centerLocation
                val vehicleId = selectedAsset?.vehicle?.vehicle?.id

                val locationPickerDialogFragment = LocationPickerDialogFragment.newInstance(
                    lastKnownUserLocation,
                    selectedAssetLatLng,
                    center,
                    vehicleId
                )
                locationPickerDialogFragment.setTargetFragment(
                        this,
                        REQUEST_CODE_LOCATION
                )
                locationPickerDialogFragment.show(
                        fm,
                        LocationPickerDialogFragment.TAG
                )
            }
        }
    }

    /**
     * Hands the current search point, filter and sort to the activity so the map view shows the
     * same query.
     */
    override fun onToggleViewClicked() {
        (activity as GasStationsActivity).onShowMapClicked(searchLatLng, filter, sort)
    }

    override fun onAssetDeviceMapLoaded(assetDeviceMap: AssetDeviceMap?, isFirstLoad: Boolean) {
        // The asset saved in preferences is used first. If it is missing from the map, the best
        // candidate from findNextBestAssetToSelect is used instead.
        selectedAsset = assetDeviceMap?.getAsset(Preference.SELECTED_ASSET.getValue(context!!))
            ?: run {
                findNextBestAssetToSelect(assetDeviceMap?.assets)
            }

        // Destroyed after one delivery, so later data changes do not trigger this callback until
        // onResume starts the loader again.
        loaderManager.destroyLoader(LOADER_ID_ASSET_DEVICE_MAP)
        // The title uses the asset for this fragment's vehicleId, not selectedAsset, so the two
        // can refer to different vehicles.
        val asset = assetDeviceMap?.getAsset(vehicleId)
        val normalizedVehicleName = VehicleUtils.normalizeVehicleName(
            context!!,
            asset?.vehicle?.vehicle
        )

        (activity as GasStationsActivity).setTitleAndSubtitle(
            normalizedVehicleName,
            getString(R.string.landing_gas_stations)
        )
    }

    /**
     * @param assets list of [Asset]s to filter on, which returns the most recently updated
     * vehicle that has a valid GPS location
     * @return [Asset] that meets the requirements
     */
    private fun findNextBestAssetToSelect(assets: List<Asset>?): Asset? =
        assets
            ?.asSequence()
            ?.filter { it.isVehicle() }
            ?.fold(null) { accumulator: Asset?, item: Asset ->
                val accumulatorTime = accumulator?.lastContactTimeAsLong ?: 0L
                // A missing contact time counts as 0. Because the fold starts at 0 and needs a
                // strictly greater time, such assets never win. For example, A at 100 with GPS
                // lock, B at 200 without lock and C at 150 with lock give C.
                val itemTime = item.lastContactTimeAsLong ?: 0L
                val hasValidLocation =
                    item.location != null && LocationUtils.isGPSLocked(item.location!!)
                if (itemTime > accumulatorTime && hasValidLocation) {
                    item
                } else {
                    accumulator
                }
            }

    /**
     * The keys below are shared by the arguments bundle, preferences and dialog tags, so
     * newArguments and loadFilter must use the same ones.
     */
    companion object {
        private const val VEHICLE_LOCATION = "VEHICLE_LOCATION"
        private const val VEHICLE_ID = "VEHICLE_ID"
        private const val SEARCH_LATLNG = "SEARCH_LATLNG"
        private const val GAS_STATION_FILTER = "GAS_STATION_FILTER"
        private const val GAS_STATION_SORT = "GAS_STATION_SORT"
        private const val NO_ARGUMENT_IN_BUNDLE = -1
        private const val LOADER_ID_ASSET_DEVICE_MAP = 0
        private const val REQUEST_CODE_FILTER = 1

        /**
         * This value is also the filter dialog's request code, so onActivityResult tells the two
         * apart only by which dialog sent the result.
         */
        const val REQUEST_CODE_GAS_STATIONS_NEARBY = 1
        const val REQUEST_CODE_LOCATION = 2
        const val TAG_GAS_STATIONS_FILTER_DIALOG = "TAG_GAS_STATIONS_FILTER_DIALOG"
        const val GAS_STATION_FILTER_PREF = "GAS_STATION_FILTER_PREF"
        const val GAS_STATION_SORT_PREF = "GAS_STATION_SORT_PREF"

        /**
         * Creates a fragment with an explicit search point, filter and sort. No vehicle location
         * is passed, so onCreate falls back to the user's last location.
         */
        fun newInstance(
            vehicleId: String?,
            searchLatLng: LatLng?,
            filter: GasStationsFilter,
            sort: GasStationsSort
        ) = GasStationsListFragment().apply { arguments = newArguments(vehicleId, searchLatLng, filter, sort) }


        fun newArguments(
            vehicleId: String?,
            searchLatLng: LatLng?,
            filter: GasStationsFilter,
            sort: GasStationsSort
        ) = Bundle().apply {
            putString(VEHICLE_ID, vehicleId)
            putParcelable(SEARCH_LATLNG, searchLatLng)
            // Ordinals are written so loadFilter can index values(), and because they are present,
            // stored preferences are skipped.
            putInt(GAS_STATION_FILTER, filter.ordinal)
            putInt(GAS_STATION_SORT, sort.ordinal)
        }

        /**
         * Creates a fragment that carries no filter or sort. getInt then returns -1 for both, so
         * loadFilter uses the stored preferences, and the search point defaults to the vehicle
         * location.
         */
        fun newInstance(vehicleId: String?, vehicleLocation: Location?): GasStationsListFragment {
            val fragment = GasStationsListFragment()
            val args = Bundle()
            args.putString(VEHICLE_ID, vehicleId)
            args.putParcelable(VEHICLE_LOCATION, vehicleLocation)
            fragment.arguments = args

            return fragment
        }
    }
}
