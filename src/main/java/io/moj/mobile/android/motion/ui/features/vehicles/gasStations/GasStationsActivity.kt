/*
 * Hosts the gas station screens in one container: the list first, then the map, the list again or
 * a station's details, all for the vehicle id, name and location taken from the launching intent.
 * The toolbar has two modes tracked by closeButtonActive. The default mode shows back navigation
 * and the vehicle name; the search-results mode shows close navigation and the searched address.
 * Pressing home in search mode closes the search in the current GasStationsFragment, restores the
 * default toolbar and reopens the location picker; otherwise it acts as back. The activity also
 * gives its search history repository a capacity and a storage preference.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.gasStations

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.android.gms.maps.model.LatLng

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.opis.GasStation
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.ui.AuthenticatedActivity
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.list.GasStationsFilter
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.list.GasStationsListFragment
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.list.GasStationsSort
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.map.GasStationsMapFragment
import io.moj.mobile.android.motion.ui.quick_stop.GasStationDetailsFragment
import io.moj.mobile.android.motion.ui.shared.addressPicker.SearchHistoryRepository
import io.moj.mobile.module.utility.android.view.ToolbarUtils

/**
 * Launches GasStations list/map fragments
 */
class GasStationsActivity : AuthenticatedActivity(), SearchHistoryRepository {
    /**
     * Extra keys are written by newIntent and read back in onCreate, so both sides must use these
     * same constants.
     */
    companion object {
        /**
         * Returned through getCapacity as the size limit for this screen's search history.
         */
        private const val HISTORY_QUEUE_CAPACITY = 5
        private const val ARG_VEHICLE_ID = "ARG_VEHICLE_ID"
        private const val ARG_VEHICLE_NAME = "ARG_VEHICLE_NAME"
        private const val ARG_VEHICLE_LOCATION = "ARG_VEHICLE_LOCATION"
        private val FRAGMENT_CONTAINER = R.id.container_content

        /**
         * The location is stored as a Parcelable and read back in onCreate with
         * getParcelableExtra.
         */
        fun newIntent(context: Context, vehicleId: String, vehicleName: String, location: Location): Intent {
            return Intent(context, GasStationsActivity::class.java).apply {
                putExtra(ARG_VEHICLE_ID, vehicleId)
                putExtra(ARG_VEHICLE_NAME, vehicleName)
                putExtra(ARG_VEHICLE_LOCATION, location)
            }
        }
    }

    override fun getCapacity(): Int = HISTORY_QUEUE_CAPACITY

    /**
     * Search history for this screen is kept under this preference.
     */
    override fun getSearchHistoryStoringPreference(): Preference {
        return Preference.GAS_STATIONS_HISTORY
    }

    override fun getAppCompatActivity(): AppCompatActivity {
        return this
    }

    /**
     * The vehicle id is passed unchanged to every list and map fragment created here.
     */
    private var vehicleId: String? = null
    private lateinit var vehicleName: String
    /**
     * The vehicle location seeds the first list and is handed to every details fragment.
     */
    internal var location: Location? = null
    /**
     * This is true only between setupSearchResultsToolbar and the next setupDefaultToolbar. It
     * decides what home does and whether setTitleAndSubtitle is ignored.
     */
    private var closeButtonActive = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toolbar)
        vehicleId = intent.getStringExtra(ARG_VEHICLE_ID)
        vehicleName = intent.getStringExtra(ARG_VEHICLE_NAME)
        location = intent.getParcelableExtra(ARG_VEHICLE_LOCATION)
        setupDefaultToolbar()
        // The list is added only on first creation; after recreation the fragment manager restores
        // the fragments that were shown, and adding again would stack a second list.
        if (savedInstanceState == null) {
            addFragment(
                    FRAGMENT_CONTAINER,
                    GasStationsListFragment.newInstance(vehicleId, location),
                    false,
                    false
            )
        }
    }

    private fun setupDefaultToolbar() {
        // The flag is cleared first so title updates and the home button go back to default
        // behaviour.
        closeButtonActive = false
        ToolbarUtils.setupActionBar(
                this,
                findViewById<Toolbar>(R.id.toolbar),
                true,
                getString(R.string.gas_stations),
                vehicleName
        )
        ToolbarUtils.setupBackNavigation(
                findViewById<Toolbar>(R.id.toolbar),
                R.attr.bodyTextOneColor
        )
    }

    /**
     * Called by the list and the map once the vehicle has loaded: its name above the screen's name.
     * While search results are shown their toolbar stays.
     */
    fun setTitleAndSubtitle(title: String, subtitle: String) {
        if (closeButtonActive) return
        supportActionBar?.title = title
        supportActionBar?.subtitle = subtitle
    }

    /**
     * A null address becomes an empty subtitle.
     */
    internal fun setupSearchResultsToolbar(address: String?) {
        closeButtonActive = true
        ToolbarUtils.setupActionBar(
                this,
                findViewById<Toolbar>(R.id.toolbar),
                true,
                getString(R.string.gas_stations_search_results),
                address
                        ?: ""
        )
        // Close navigation makes home take the search-closing branch in onOptionsItemSelected.
        ToolbarUtils.setupCloseNavigation(
                findViewById<Toolbar>(R.id.toolbar),
                R.attr.bodyTextOneColor
        )
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                val fragment = supportFragmentManager.findFragmentById(FRAGMENT_CONTAINER)
                // Both conditions must hold; if the container holds a fragment that is not a
                // GasStationsFragment, such as the details screen, home acts as back even in
                // search mode.
                if (closeButtonActive && fragment is GasStationsFragment) {
                    // The fragment drops its search first, then the toolbar is reset, then the
                    // picker opens for a new search.
                    fragment.onClose()
                    setupDefaultToolbar()
                    fragment.showLocationPickerDialog()
                } else {
                    onBackPressed()
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The details screen gets the vehicle's location, not the searched position.
     */
    fun openGasStationDetails(station: GasStation, displayedPrice: String) {
        addFragment(FRAGMENT_CONTAINER, GasStationDetailsFragment.newInstance(location, station, displayedPrice), true, true)
    }

    /**
     * The search point, filter and sort are carried into the map so it shows the same selection as
     * the list.
     */
    fun onShowMapClicked(searchLatLng: LatLng?, filter: GasStationsFilter, sort: GasStationsSort) {
        addFragment(FRAGMENT_CONTAINER, GasStationsMapFragment.newInstance(vehicleId, searchLatLng, filter, sort), false, true)
    }

    /**
     * This mirrors onShowMapClicked, carrying the map's search point, filter and sort back into a
     * new list.
     */
    fun onShowListClicked(searchLatLng: LatLng?, filter: GasStationsFilter, sort: GasStationsSort) {
        addFragment(FRAGMENT_CONTAINER, GasStationsListFragment.newInstance(vehicleId, searchLatLng, filter, sort), false, true)
    }
}
