/*
 * Shows a full-screen dialog where the user picks a location by typing an address, choosing a past
 * search, or tapping their own or the vehicle's position, and returns the choice as an Intent
 * result carrying coordinates, address and two flags. Typed text goes to PlacesRepository for
 * predictions around the center location. Those predictions are then batched against a reference
 * location before filling the dropdown, and picking one fetches the full Place. PlacesRepository
 * answers through the listener callbacks this class implements, and each request's Job is kept so
 * a newer request cancels the older one. User and vehicle positions are reverse-geocoded on a
 * background task before the result is sent.
 */
package io.moj.mobile.android.motion.ui.shared.addressPicker

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.Place
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Screen
import io.moj.mobile.android.motion.data.feature.places.PlacesRepository
import io.moj.mobile.android.motion.data.feature.places.WrappedAutocompletePrediction
import io.moj.mobile.android.motion.data.loader.DecoratedVehicleLoader
import io.moj.mobile.android.motion.data.model.DecoratedVehicle
import io.moj.mobile.android.motion.data.model.PlaceWrapper
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.task.ReverseGeocoderAsyncTask
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.GasStationsActivity
import io.moj.mobile.android.motion.ui.shared.ResultDialogFragment
import io.moj.mobile.android.motion.ui.widget.DividerItemDecoration
import io.moj.mobile.android.motion.ui.widget.QueueableTextWatcher
import io.moj.mobile.android.motion.util.LocationUtils
import io.moj.mobile.android.motion.util.VehicleUtils
import io.moj.mobile.module.utility.android.extension.resolveColorAttr
import io.moj.mobile.module.utility.android.location.AndroidGeocoder
import io.moj.mobile.module.utility.android.os.PermissionUtils
import io.moj.mobile.module.utility.android.view.ToolbarUtils
import io.moj.mobile.module.utility.android.view.ViewUtils
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.LinkedBlockingDeque
import kotlinx.coroutines.Job

/**
 * Acts as its own listener for clicks, dialog show, history rows and repository callbacks, so most
 * selection paths meet in onLocationSelected, which sends the result and dismisses.
 */
class LocationPickerDialogFragment : ResultDialogFragment(),
    View.OnClickListener,
    DialogInterface.OnShowListener,
    HistorySearchAdapter.OnHistoryItemClicked,
    HistorySearchAdapter.OnMoreItemClicked,
    PlacesRepository.PlacesRepositoryListener {
    /**
     * Nullable view references, assigned in onCreateDialog and read by later callbacks through
     * safe calls.
     */
    private var editText: AutoCompleteTextView? = null
    private var editTextAdapter: AddressAutoCompleteAdapter? = null
    private var historySearchAdapter: HistorySearchAdapter? = null
    private var gotoAgainTextView: TextView? = null
    private var errorTextView: TextView? = null
    private var userContainer: View? = null
    /**
     * Assigned in onCreateDialog, which runs before onResume starts the loader whose callback
     * writes to these two views.
     */
    private lateinit var vehicleLocationImageView: ImageView
    private lateinit var vehicleNameTextView: TextView

    private lateinit var historyViewModel: HistoryViewModel


    private lateinit var placesRepository: PlacesRepository

    /**
     * Launch arguments read in onCreate; when userLocation is null, tapping the user row does
     * nothing.
     */
    private var userLocation: LatLng? = null
    /**
     * Bias point for autocomplete; when null, typed text never starts a prediction request.
     */
    private var centerLocation: LatLng? = null
    private var vehicleLocation: LatLng? = null
    private var vehicleId: String? = null
    /**
     * Defaults to true; it also decides whether autocomplete and place errors are shown to the
     * user.
     */
    private var showGasStationOptions: Boolean = true

    /**
     * One Job per request kind; each is cancelled before it is replaced, so an older request is
     * dropped when a newer one of the same kind starts.
     */
    private var fetchAutoCompleteResultJob: Job? = null
    private var batchPlacesJob: Job? = null
    private var fetchPlaceJob: Job? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments every value is null and showGasStationOptions keeps true; a bundle
        // that lacks the boolean key yields false from getBoolean instead.
        userLocation = arguments?.getParcelable(ARG_USER_LOCATION)
        centerLocation = arguments?.getParcelable(ARG_CENTER_LOCATION)
        vehicleId = arguments?.getString(ARG_VEHICLE_ID)
        vehicleLocation = arguments?.getParcelable(ARG_VEHICLE_LOCATION)
        showGasStationOptions = arguments?.getBoolean(ARG_SHOW_GAS_STATION_OPTIONS) ?: true

    }

    override fun onResume() {
        super.onResume()

        // A null or empty id skips the loader, so the vehicle row keeps its default title and its
        // icon as inflated.
        if (vehicleId?.isNotEmpty() == true) {
            // initLoader reuses an existing loader with the same id, so later resumes do not
            // restart loading; data already loaded is delivered again to the callbacks.
            loaderManager.initLoader(LOADER_ID_VEHICLE_DECORATION, Bundle.EMPTY, vehicleLoaderCallbacks)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val inflater = LayoutInflater.from(context)
        // Inflated with no parent because the AlertDialog builder takes the view as its content.
        val dialogView = inflater.inflate(R.layout.fragment_location_picker, null, false)

        val toolbar = dialogView.findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = context.getString(R.string.geofences_location_find_geofence_title)
        gotoAgainTextView = dialogView.findViewById(R.id.txt_recycler_header)
        ToolbarUtils.setupBackNavigation(toolbar, R.attr.bodyTextOneColor)
        // The navigation click has no matching container id, so onClick's else branch dismisses
        // the dialog.
        toolbar.setNavigationOnClickListener(this)

        val historySearchRecyclerView = dialogView.findViewById<RecyclerView>(R.id.recycler_history_search).apply {
            layoutManager = LinearLayoutManager(context)
            addItemDecoration(DividerItemDecoration(context, R.drawable.history_divider))
        }

        // The host activity must implement SearchHistoryRepository, or this cast throws.
        historyViewModel = HistoryViewModel.create(activity as SearchHistoryRepository)
        // An empty or null history hides the "go again" header and leaves the adapter unchanged;
        // otherwise the deque goes to the adapter, and the cast requires it to be a
        // LinkedBlockingDeque.
        historyViewModel.recentHistoryDeque.observe(this, Observer {
            if (it == null || it.isEmpty()) {
                gotoAgainTextView?.visibility = View.GONE
                return@Observer
            }
            historySearchAdapter?.setHistoryAddresses(it as LinkedBlockingDeque<HistorySearchable>)
        })

        // Seeded with the current snapshot so history rows can show before the observer first
        // fires.
        historySearchAdapter =
            HistorySearchAdapter(context, historyViewModel.recentHistoryDeque.value?.toList() ?: emptyList())
        historySearchAdapter?.apply {
            setOnHistoryItemClickedListener(this@LocationPickerDialogFragment)
            setOnMoreItemClickedListener(this@LocationPickerDialogFragment)
        }
        historySearchRecyclerView.adapter = historySearchAdapter

        placesRepository = PlacesRepository(context, this)

        editText = dialogView.findViewById(R.id.edit_search_box)
        editText?.addTextChangedListener(object : QueueableTextWatcher() {
            // Each settled input cancels the pending prediction request first. Empty text, or a
            // null centerLocation, leaves the job null, so clearing "ab" cancels its request
            // without starting a new one and leaves the dropdown unchanged.
            override fun afterTextChangedDebounced(input: String) {
                fetchAutoCompleteResultJob?.cancel()
                input.takeIf { it.isNotEmpty() }?.let {
                    fetchAutoCompleteResultJob = centerLocation?.let { centerLocation ->
                        placesRepository.fetchAutoCompletePredictions(it, centerLocation)
                    }
                }
            }
        })
        editTextAdapter = AddressAutoCompleteAdapter(context)
        editText?.setAdapter(editTextAdapter)
        editText?.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Shows the prediction's full text in the box, then looks up the place by id; the
                // answer arrives in onPlaceLookupSuccess or onPlaceLookupError.
                val prediction = editTextAdapter?.getItem(position)
                editText?.setText(prediction?.getFullText(null))

                prediction?.placeId?.let {
                    fetchPlaceJob?.cancel()
                    fetchPlaceJob = placesRepository.fetchPlace(it)
                }
            }
        })

        errorTextView = dialogView.findViewById(R.id.txt_error)

        userContainer = dialogView.findViewById(R.id.container_user_location)
        val vehicleContainer = dialogView.findViewById<View>(R.id.container_vehicle_location)

        // Visible to start with; onShow checks permission and location services again and may hide
        // it.
        userContainer?.visibility = View.VISIBLE
        userContainer?.setOnClickListener(this)

        // The vehicle row appears only when a vehicle location was passed in.
        vehicleContainer.visibility = when (vehicleLocation != null) {
            true -> View.VISIBLE
            else -> View.GONE
        }
        vehicleContainer.setOnClickListener(this)

        userContainer?.findViewById<ImageView>(R.id.img_icon)?.apply {
            setImageResource(R.drawable.ic_my_location_black_24dp)
            setColorFilter(context.resolveColorAttr(R.attr.accentOneColor))
        }
        userContainer?.findViewById<TextView>(R.id.txt_title)?.apply {
            setText(R.string.geofences_location_picker_user_location)
        }

        vehicleLocationImageView = vehicleContainer.findViewById(R.id.img_icon)
        vehicleNameTextView = vehicleContainer.findViewById(R.id.txt_title)
        vehicleNameTextView.setText(R.string.parking_location_picker_vehicle_location)

        // Hides the gas station options container when the caller turned those options off.
        if (!showGasStationOptions) {
            dialogView.findViewById<View>(R.id.container_gas_station_options).visibility = View.GONE
        }
        val dialog = AlertDialog.Builder(
            context,
            R.style.AppTheme_Dialog_Fullscreen_Default
        )
            .setView(dialogView)
            .create().apply {
                setOnShowListener(this@LocationPickerDialogFragment)
            }

        return dialog
    }

    /**
     * Puts the cursor after any existing text, opens the keyboard, and rechecks whether the
     * user-location row can be offered.
     */
    override fun onShow(dialog: DialogInterface) {
        editText?.setSelection(editText?.text?.length ?: 0)
        editText?.let { ViewUtils.showSoftKeyboard(it) }
        setUserContainerVisibility()
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels any outstanding repository requests when the dialog's view is torn down.
        fetchAutoCompleteResultJob?.cancel()
        batchPlacesJob?.cancel()
        fetchPlaceJob?.cancel()
    }

    /**
     * Both location rows start a reverse geocode; every other click, including toolbar navigation,
     * dismisses.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.container_user_location -> {
                onUserLocationSelected()
            }
            R.id.container_vehicle_location -> {
                onVehicleLocationSelected()
            }
            else -> {
                this@LocationPickerDialogFragment.dismiss()
            }
        }
    }

    override fun onAddressItemClicked(historySearchable: HistorySearchable) {
        // Moves the tapped entry to the top of the history first, whatever its type.
        historyViewModel.moveToTop(historySearchable)
        when (historySearchable.type) {
            HistorySearchable.SearchHistoryType.Place -> {
                val wrapper = historySearchable as PlaceWrapper
                // A stored place already has an address, so the geocode flag is false.
                onLocationSelected(
                    wrapper.location,
                    wrapper.fullAddress, false
                )
            }
            HistorySearchable.SearchHistoryType.Gas -> {
                // Dismisses, then asks the host, which must be a GasStationsActivity, to open the
                // station details; a null price is passed as an empty string.
                this@LocationPickerDialogFragment.dismiss()
                val host = activity as GasStationsActivity
                host.openGasStationDetails(
                    (historySearchable as HistoryGasStation).gasStation,
                    historySearchable.price ?: ""
                )
            }
        }
    }

    override fun onMoreItemClicked(view: View) {
        // Closes the keyboard so the expanded history list has room to show.
        ViewUtils.closeSoftKeyboard(view)
        historySearchAdapter?.setHistoryState(HistorySearchAdapter.HistoryState.EXPANDED)
    }

    override fun onAutoCompletePredictionSuccess(addresses: List<AutocompletePrediction>) {
        errorTextView?.visibility = View.GONE
        // Predictions are not shown directly; they are wrapped and batched first. If both user and
        // vehicle locations are null, no batch is started and the dropdown is not updated.
        val predictions = addresses.map { prediction -> WrappedAutocompletePrediction(prediction) }
        // Distances are measured from the user's location, falling back to the vehicle's
        val referenceLocation = userLocation?.let { LatLng(it.latitude, it.longitude) } ?: vehicleLocation
        referenceLocation?.let { location ->
            batchPlacesJob?.cancel()
            batchPlacesJob = placesRepository.batchPlaces(predictions, location)
        }
    }

    override fun onAutoCompletePredictionError(error: String) {
        Log.w(TAG, error)
        // Clears the dropdown; the error text appears only when gas station options are enabled.
        editTextAdapter?.setAutocompletePredictionList(null)
        if (showGasStationOptions) {
            errorTextView?.visibility = View.VISIBLE
            errorTextView?.setText(R.string.geofences_location_picker_location_list_fetch_error)
        }
    }

    override fun onPlaceLookupSuccess(place: Place) {
        // Records the place in history, unless the host stores gas station history, then returns
        // it with the geocode flag false.
        addSearchInput(PlaceWrapper(place))
        onLocationSelected(place.latLng, place.address.toString(), false)
    }

    override fun onPlaceLookupError(error: String) {
        Log.w(TAG, error)
        // As with prediction errors, the message is shown only when gas station options are
        // enabled.
        if (showGasStationOptions) {
            errorTextView?.visibility = View.VISIBLE
            errorTextView?.setText(R.string.geofences_location_picker_place_id_fetch_error)
        }
    }

    override fun onBatchPlaceLookupSuccess(places: List<WrappedAutocompletePrediction>) {
        // An empty batch leaves the previous suggestions in the dropdown.
        if (places.isNotEmpty()) {
            editTextAdapter?.setAutocompletePredictionList(places)
        }
    }

    /**
     * Single exit for a chosen location. geocodeResultFlag is true only on the reverse-geocoding
     * path, and isVehicleLocationSelected is true only for the vehicle row. The result is sent
     * before the dismiss.
     */
    private fun onLocationSelected(
        location: LatLng?,
        address: String?,
        geocodeResultFlag: Boolean,
        isVehicleLocationSelected: Boolean = false
    ) {
        errorTextView?.visibility = View.GONE
        val resultIntent = Intent().apply {
            putExtra(EXTRA_LAT_LNG, location)
            putExtra(EXTRA_ADDRESS, address)
            putExtra(EXTRA_GEOCODE_RESULT_FLAG, geocodeResultFlag)
            putExtra(EXTRA_IS_VEHICLE_LOCATION, isVehicleLocationSelected)
        }
        onResult(Activity.RESULT_OK, resultIntent)
        this@LocationPickerDialogFragment.dismiss()
    }

    private fun onUserLocationSelected() {
        // With no user location the tap does nothing; otherwise the position is geocoded in the
        // device's default locale.
        userLocation?.let {
            LocalReverseGeocoderTask(this@LocationPickerDialogFragment, AndroidGeocoder(requireContext(), Locale.getDefault()), position = it, geocodeResultFlag = true).execute()
        }
    }

    private fun onVehicleLocationSelected() {
        // Same as the user path, but the result is marked as the vehicle's location.
        vehicleLocation?.let {
            LocalReverseGeocoderTask(
                this@LocationPickerDialogFragment,
                AndroidGeocoder(requireContext(), Locale.getDefault()),
                position = it,
                vehicleLocationSelected = true,
                geocodeResultFlag = true,
            ).execute()
        }
    }

    private fun addSearchInput(wrapper: PlaceWrapper) {
        // A null activity gives a null host, whose preference check fails, so the place is still
        // added to history; only the gas-stations preference skips storing.
        val host = (activity as SearchHistoryRepository?)

        if (host?.getSearchHistoryStoringPreference() == Preference.GAS_STATIONS_HISTORY) {
            return
        }

        historyViewModel.toHistory(wrapper)
    }

    private fun setUserContainerVisibility() {
        // The row shows only when location permission is granted and location services are on; if
        // the fragment is detached, visibility is left unchanged.
        val hasPermission = PermissionUtils.hasLocationPermissions(requireContext())
        context?.run {
            userContainer?.visibility = when (hasPermission && LocationUtils.isLocationManagerEnabled(this)) {
                true -> View.VISIBLE
                else -> View.GONE
            }
        }
    }

    /**
     * With no vehicle or no decoration, a generic car icon tinted white_two is shown and the title
     * keeps its default text. Otherwise the vehicle's name, its decoration colour as a circle
     * background, and its model icon are shown. The decoration's color and model must be non-null.
     */
    private fun showDecoratedVehicleIcon(decoratedVehicle: DecoratedVehicle?) {
        val decoration = decoratedVehicle?.decoration

        if (decoratedVehicle == null || decoration == null) {
            vehicleLocationImageView.setImageResource(R.drawable.ic_directions_car_black_24dp)
            context?.run {
                vehicleLocationImageView.setColorFilter(ContextCompat.getColor(this, R.color.white_two))
            }
        } else {
            context?.run {
                vehicleNameTextView.setText(VehicleUtils.normalizeVehicleName(this, decoratedVehicle.vehicle))
                val iconColor = ContextCompat.getColor(this, decoration.color!!.getColorId(this))
                val baseIconDrawable = ContextCompat.getDrawable(this, R.drawable.shape_circle_solid_black)!!
                // mutate gives this drawable its own state, so the tint does not spread to other
                // users of the same resource.
                val iconDrawable = baseIconDrawable.mutate().apply {
                    setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
                }

                vehicleLocationImageView.background = iconDrawable
                vehicleLocationImageView.setImageResource(decoration.model!!.onlineIconId)
                vehicleLocationImageView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Loads the decorated vehicle for vehicleId and passes the result, possibly null, to
     * showDecoratedVehicleIcon.
     */
    private val vehicleLoaderCallbacks = object : LoaderManager.LoaderCallbacks<DecoratedVehicle?> {
        override fun onCreateLoader(id: Int, args: Bundle?): Loader<DecoratedVehicle?> =
            DecoratedVehicleLoader(requireContext(), vehicleId)

        override fun onLoadFinished(loader: Loader<DecoratedVehicle?>, data: DecoratedVehicle?) =
            showDecoratedVehicleIcon(data)

        override fun onLoaderReset(loader: Loader<DecoratedVehicle?>) = Unit

    }

    companion object {
        val TAG: String = LocationPickerDialogFragment::class.java.simpleName

        const val ARG_USER_LOCATION = "ARG_USER_LOCATION"
        const val ARG_CENTER_LOCATION = "ARG_CENTER_LOCATION"
        const val ARG_VEHICLE_LOCATION = "ARG_VEHICLE_LOCATION"
        const val ARG_VEHICLE_ID = "ARG_VEHICLE_ID"
        const val ARG_SHOW_GAS_STATION_OPTIONS = "ARG_SHOW_GAS_STATION_OPTIONS"

        /**
         * Loader id used by initLoader in onResume.
         */
        private const val LOADER_ID_VEHICLE_DECORATION = 0

        /**
         * Result extra keys, written in onLocationSelected and read by the helpers below.
         */
        const val EXTRA_LAT_LNG = "EXTRA_LAT_LNG"
        const val EXTRA_ADDRESS = "EXTRA_ADDRESS"
        const val EXTRA_GEOCODE_RESULT_FLAG = "EXTRA_GEOCODE_RESULT_FLAG"
        const val EXTRA_IS_VEHICLE_LOCATION = "EXTRA_IS_VEHICLE_LOCATION"

        const val QUEUE_CAPACITY = 5

        /**
         * centerLocation is required because autocomplete is biased around it; leaving
         * vehicleLocation null hides the vehicle row.
         */
        fun newInstance(
            userLocation: LatLng?,
            vehicleLocation: LatLng? = null,
            centerLocation: LatLng,
            vehicleId: String?,
            showGasStationOptions: Boolean = true
        ): LocationPickerDialogFragment {
            val args = Bundle().apply {
                putParcelable(ARG_USER_LOCATION, userLocation)
                putParcelable(ARG_CENTER_LOCATION, centerLocation)
                putParcelable(ARG_VEHICLE_LOCATION, vehicleLocation)
                putString(ARG_VEHICLE_ID, vehicleId)
                putBoolean(ARG_SHOW_GAS_STATION_OPTIONS, showGasStationOptions)
            }
            return LocationPickerDialogFragment().apply { arguments = args }
        }

        /**
         * Each helper returns null when the result Intent is null.
         */
        fun getLocationFromResultBundle(data: Intent?) = data?.getParcelableExtra<LatLng?>(EXTRA_LAT_LNG)
        fun isVehicleLocationFromResultBundle(data: Intent?) =
            data?.getBooleanExtra(EXTRA_IS_VEHICLE_LOCATION, false)

        fun getAddressFromResultBundle(data: Intent?) = data?.getStringExtra(EXTRA_ADDRESS)
    }

    // Holds the fragment weakly so a pending geocode does not leak it
    private class LocalReverseGeocoderTask(
        parent: LocationPickerDialogFragment,
        geocoder: AndroidGeocoder,
        private val position: LatLng,
        private val geocodeResultFlag: Boolean,
        private val vehicleLocationSelected: Boolean = false,
    ) : ReverseGeocoderAsyncTask(geocoder, position) {
        /**
         * Holds the fragment through a WeakReference.
         */
        private val parentRef = WeakReference(parent)

        /**
         * The result is delivered only while the fragment is still reachable and the geocoder
         * found an address; a null address leaves the dialog open with nothing selected.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            val parent = parentRef.get()

            if (parent != null && result != null) {
                parent.onLocationSelected(position, result, geocodeResultFlag, vehicleLocationSelected)
            }
        }
    }

    /**
     * Returns no Screen for this dialog.
     */
    override fun getScreen(): Screen? {
        return null
    }
}
