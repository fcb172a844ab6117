/*
 * Lets the user confirm a roadside-assistance location other than the current one, by searching
 * for an address or picking from history. The user types in the toolbar SearchView, and the text
 * is debounced into autocomplete requests that are biased to the map centre. Picking a prediction
 * fetches the full place, and PlacesRepository delivers the result back through this fragment's
 * listener callbacks, which add a marker, recentre the map and close the search. The presenter and
 * repository are created in onCreateView. The search view is set in onCreateOptionsMenu, so
 * closeSearch and the adapter callbacks need the menu to exist first.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.location

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AutoCompleteTextView

import androidx.appcompat.widget.SearchView

import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.Place

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.feature.places.PlacesRepository
import io.moj.mobile.android.motion.data.feature.places.WrappedAutocompletePrediction
import io.moj.mobile.android.motion.data.model.DecoratedVehicle
import io.moj.mobile.android.motion.data.model.PlaceWrapper
import io.moj.mobile.android.motion.data.model.allstate.AllstateRequest
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.RoadsideAssistanceActivity
import io.moj.mobile.android.motion.ui.widget.QueueableTextWatcher
import io.moj.mobile.android.motion.util.MapMarkerUtils
import io.moj.mobile.module.utility.android.extension.resolveColorAttr
import io.moj.mobile.module.utility.android.view.ViewUtils

import kotlinx.coroutines.Job

class ConfirmAnotherLocationFragment :
    ConfirmLocationFragment(),
    LocationPickerHistorySearchAdapter.OnHistoryItemClicked,
    SearchView.OnCloseListener,
    LocationPickerHistorySearchAdapter.OnMoreItemClicked,
    LocationHistoryPresenter.OnLocationHistoryEvents,
    PlacesRepository.PlacesRepositoryListener {
    private lateinit var locationHistoryPresenter: LocationHistoryPresenter
    private lateinit var searchViewMenuItem: SearchView
    /**
     * Nullable because it is only built when a context exists; the item-click and prediction
     * callbacks assert it is non-null.
     */
    private var searchAutocompleteAdapter: LocationPickerAddressAutoCompleteAdapter? = null
    private lateinit var placesRepository: PlacesRepository
    /**
     * Both jobs are kept so a newer request can cancel the one still running, and so onDestroyView
     * can stop pending lookups.
     */
    private var fetchPlaceJob: Job? = null
    private var fetchAutoCompleteResultJob: Job? = null

    override val menuResource: Int = R.menu.menu_search_done
    override val titleResId: Int = R.string.allstate_confirm_edit_location_title

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Asserts the parent always inflates a view.
        val root = super.onCreateView(inflater, container, savedInstanceState)!!

        // The cast throws if the host activity is not a RoadsideAssistanceActivity.
        locationHistoryPresenter = LocationHistoryPresenter(
            root,
            this@ConfirmAnotherLocationFragment.activity as RoadsideAssistanceActivity,
            this@ConfirmAnotherLocationFragment
        )

        // This fragment is the listener, so results come back through the onAutoCompletePrediction
        // and onPlaceLookup callbacks below.
        placesRepository = PlacesRepository(requireContext(), this@ConfirmAnotherLocationFragment)

        // Vehicle views are set up again in onDecoratedVehiclesLoaded, because vehicle data may
        // not be ready yet.
        setupUserVehicleLocationViews()

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling here keeps late repository callbacks from touching views that no longer
        // exist.
        fetchAutoCompleteResultJob?.cancel()
        fetchPlaceJob?.cancel()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Find Menu Item.
        val menuItem: MenuItem = menu.findItem(R.id.action_search)

        // Get SearchView object.
        searchViewMenuItem = menuItem.actionView as SearchView
        searchViewMenuItem.setOnSearchClickListener(this@ConfirmAnotherLocationFragment)
        searchViewMenuItem.setOnCloseListener(this@ConfirmAnotherLocationFragment)

        // Get autocomplete view. The element within the SearchView for input.
        val searchAutoComplete = searchViewMenuItem.findViewById(
            R.id.search_src_text
        ) as AutoCompleteTextView

        // Create the auto complete adapter.
        searchAutocompleteAdapter = context?.let { LocationPickerAddressAutoCompleteAdapter(it) }
        searchAutoComplete.setAdapter<LocationPickerAddressAutoCompleteAdapter>(
            searchAutocompleteAdapter
        )

        // Add Text change listener to the input.
        searchAutoComplete.addTextChangedListener(object : QueueableTextWatcher() {
            // Input typed before the map has a centre produces no request and so no suggestions.
            // Each new query cancels the previous one, so only the latest input fills the adapter.
            override fun afterTextChangedDebounced(input: String) {
                val center = mapPresenter.getMapCenter()
                if (center != null) {
                    fetchAutoCompleteResultJob?.cancel()
                    fetchAutoCompleteResultJob = placesRepository.fetchAutoCompletePredictions(input, center)
                }
            }
        })

        // Listen to the item selection and apply the corresponding marker.
        searchAutoComplete.onItemClickListener =
            object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // The position indexes the adapter's current prediction list, which the last
                    // onAutoCompletePredictionSuccess replaced.
                    val item      = searchAutocompleteAdapter!!.getItem(position)
                    searchAutoComplete.setText(item.getFullText(null))

                    fetchPlaceJob?.cancel()
                    // The full place arrives in onPlaceLookupSuccess, which records it in history
                    // and selects it.
                    fetchPlaceJob = placesRepository.fetchPlace(item.placeId)

                }
            }

        searchViewMenuItem.queryHint = context?.getString(R.string.allstate_confirm_location_hint)

        // Clicks reach onClick, which shows the location history for the search action id.
        searchViewMenuItem.setOnClickListener(this@ConfirmAnotherLocationFragment)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when ( item.itemId ) {
            R.id.done -> {
                // The result is the map centre, not the marker's location, so whatever the user
                // panned to is what gets returned.
                allstateActivity?.intent?.putExtra( EXTRA_RESULT, mapPresenter.getMapCenter() )

                fragmentManager?.popBackStack()

                ViewUtils.closeSoftKeyboard( searchViewMenuItem )

                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Runs again once vehicles are loaded, so the vehicle shortcut appears after late-arriving
     * data.
     */
    override fun onDecoratedVehiclesLoaded(decoratedVehicles: List<DecoratedVehicle>) {
        super.onDecoratedVehiclesLoaded(decoratedVehicles)

        setupVehicleSearchView()
    }

    override fun onUserLocationClicked() {
        closeSearch()
        // Does nothing but close the search when no user location is known.
        userLocation?.let { center ->
            mapPresenter.setCenter(center)
        }
    }

    override fun onVehicleLocationClicked() {
        closeSearch()

        // Throws if the request or its vehicle location is missing. setupVehicleSearchView only
        // offers this option when vehicleLocation is non-null.
        allstateRequest!!.vehicleLocation!!.also { location ->
            mapPresenter.setCenter(
                LatLng(
                    location.latitude,
                    location.longitude
                )
            )
        }
    }

    override fun onMoreItemClicked(view: View) {
        ViewUtils.closeSoftKeyboard(view)
    }

    override fun onClose(): Boolean {
        locationHistoryPresenter.hide()
        // Returning false lets SearchView carry out its default close behaviour after the history
        // is hidden.
        return false
    }

    override fun onAddressItemClicked(s: PlaceWrapper) {
        onLocationSelected(s)
    }

    /**
     * The marker is added before the parent's onLocation handling, and the search is closed last.
     */
    override fun onLocationSelected(placeWrapper: PlaceWrapper) {
        setMarker(placeWrapper)
        onLocation(placeWrapper)
        closeSearch()
    }

    override fun onClick(v: View) {
        // The parent handles its own clicks first. This override only adds showing the history
        // when the search icon is tapped.
        super.onClick(v)

        if (v.id == R.id.action_search) {
            locationHistoryPresenter.show()
        }
    }

    override fun onAutoCompletePredictionSuccess(addresses: List<AutocompletePrediction>) {
        // Replaces the adapter's suggestions with this batch.
        searchAutocompleteAdapter!!.setAutocompletePredictionList(addresses)
    }

    override fun onAutoCompletePredictionError(error: String) {
        Log.w(TAG, error)
    }

    override fun onPlaceLookupError(error: String) {
        Log.w(TAG, error)
    }

    override fun onPlaceLookupSuccess(place: Place) {
        val placeWrapper = PlaceWrapper(place)
        locationHistoryPresenter.addSearchInput(placeWrapper)
        onLocationSelected(placeWrapper)
    }

    /**
     * Batch lookups are never started from this fragment.
     */
    override fun onBatchPlaceLookupSuccess(places: List<WrappedAutocompletePrediction>) {
        // No op.
    }

    fun setupUserLocationSearchView() {
        if (userLocation != null) {
            locationHistoryPresenter.setupSearchUserLocationViews()
        }
    }

    fun setupVehicleSearchView() {
        if (allstateRequest?.vehicleLocation != null) {
            locationHistoryPresenter.setupSearchVehicleLocationViews(
                vehicleDecorated
            )
        }
    }

    private fun setupUserVehicleLocationViews() {
        setupUserLocationSearchView()
        setupVehicleSearchView()
    }

    /**
     * Throws if the options menu has not been created yet, since searchViewMenuItem is lateinit.
     */
    private fun closeSearch() {
        // Hides the history list before the view collapses.
        this@ConfirmAnotherLocationFragment.onClose()
        searchViewMenuItem.onActionViewCollapsed()
        // Clears the query text, and clearFocus then drops focus from the field.
        searchViewMenuItem.setQuery("", true)
        searchViewMenuItem.clearFocus()
    }

    private fun setMarker(placeWrapper: PlaceWrapper) {
        // No marker is added when there is no context or the place has no location. The icon takes
        // the theme's accentOneColor attribute.
        context?.also { context ->
            placeWrapper.getLocation()?.also { location ->
                val icon = MapMarkerUtils.buildLocationMarker(
                    context,
                    context.resolveColorAttr(R.attr.accentOneColor)
                )

                // Appends rather than replaces, so earlier markers stay on the map.
                mapPresenter.appendMarker(VehicleMapPresenter.MarkerLocation(icon!!, location))
            }
        }
    }

    companion object {
        private val TAG = ConfirmAnotherLocationFragment::class.java.simpleName

        /**
         * Key under which the confirmed map centre is put on the host activity's intent.
         */
        private const val EXTRA_RESULT: String = "EXTRA_RESULT"

        fun newInstance(allstateRequest: AllstateRequest): ConfirmAnotherLocationFragment {
            // The request travels as fragment arguments, built by
            // BaseConfirmLocationFragment.newArguments.
            return ConfirmAnotherLocationFragment().also { it.arguments = BaseConfirmLocationFragment.newArguments(allstateRequest) }
        }
    }
}
