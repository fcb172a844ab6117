/*
 * Binds the history panel's views once, in the constructor. The recycler gets a
 * LocationPickerHistorySearchAdapter, and its place taps and More taps both go to events; the two
 * fixed rows start hidden. The history itself lives in a HistoryViewModel made from the activity.
 * addSearchInput pushes a place into it, and the observer feeds the recent deque back to the
 * adapter, so the list changes only through that LiveData. show and hide switch the whole panel,
 * and the setup methods reveal and wire the fixed rows.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.location

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.DecoratedVehicle
import io.moj.mobile.android.motion.data.model.PlaceWrapper
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.RoadsideAssistanceActivity
import io.moj.mobile.android.motion.ui.shared.addressPicker.HistoryViewModel
import io.moj.mobile.android.motion.util.VehicleUtils

/**
 * The panel under the roadside location search while it is open: my location, the vehicle's
 * location (each only once set up) and the places searched before, kept in the activity's search
 * history. Taps go to [events].
 */
class LocationHistoryPresenter(
    root: View,
    activity: RoadsideAssistanceActivity,
    private val events: OnLocationHistoryEvents
) {

    interface OnLocationHistoryEvents :
        LocationPickerHistorySearchAdapter.OnHistoryItemClicked,
        LocationPickerHistorySearchAdapter.OnMoreItemClicked {
        fun onUserLocationClicked()
        fun onVehicleLocationClicked()
        fun onLocationSelected(placeWrapper: PlaceWrapper)
    }

    private val container: View = root.findViewById(R.id.container_location_history)
    private val userContainer: View = container.findViewById(R.id.container_user_location)
    private val vehicleContainer: View = container.findViewById(R.id.container_vehicle_location)
    /**
     * events serves as both the place-tap listener and the More-tap listener.
     */
    private val adapter = LocationPickerHistorySearchAdapter(events, events)
    private val historyViewModel = HistoryViewModel.create(activity)

    init {
        container.findViewById<RecyclerView>(R.id.recycler_history_search).apply {
            layoutManager = LinearLayoutManager(root.context)
            adapter = this@LocationHistoryPresenter.adapter
        }
        // Nothing here hides these rows again after a setup method has shown them.
        userContainer.visibility = View.GONE
        vehicleContainer.visibility = View.GONE
        // When events is a LifecycleOwner, its lifecycle is used, so updates stop with that owner;
        // otherwise updates follow the activity.
        val owner = events as? LifecycleOwner ?: activity
        // Entries that are not PlaceWrapper are dropped, and a null value clears the list.
        historyViewModel.recentHistoryDeque.observe(owner, Observer { history ->
            adapter.setPlaces(history?.filterIsInstance<PlaceWrapper>() ?: emptyList())
        })
    }

    fun show() {
        container.visibility = View.VISIBLE
    }

    fun hide() {
        container.visibility = View.GONE
    }

    fun addSearchInput(placeWrapper: PlaceWrapper) {
        // The new place reaches the adapter only through the observer set up in init, not
        // directly.
        historyViewModel.toHistory(placeWrapper)
    }

    fun setupSearchUserLocationViews() {
        userContainer.visibility = View.VISIBLE
        userContainer.findViewById<ImageView>(R.id.img_icon).setImageResource(R.drawable.ic_my_location_black_24dp)
        userContainer.findViewById<TextView>(R.id.txt_title).setText(R.string.geofences_location_picker_user_location)
        // Calling this again rebinds the same views and replaces the listener, so repeated calls
        // do no harm.
        userContainer.setOnClickListener { events.onUserLocationClicked() }
    }

    fun setupSearchVehicleLocationViews(vehicle: DecoratedVehicle?) {
        vehicleContainer.visibility = View.VISIBLE
        vehicleContainer.findViewById<ImageView>(R.id.img_icon).setImageResource(R.drawable.ic_directions_car_black_24dp)
        // Without a vehicle, the row shows the generic vehicle-location label instead of a name.
        vehicleContainer.findViewById<TextView>(R.id.txt_title).text =
            vehicle?.let { VehicleUtils.normalizeVehicleName(vehicleContainer.context, it.vehicle) }
                ?: vehicleContainer.context.getString(R.string.parking_location_picker_vehicle_location)
        vehicleContainer.setOnClickListener { events.onVehicleLocationClicked() }
    }
}
