/*
 * Serves as an abstract base for trip detail fragments. It reads the vehicle and trip ids from its
 * arguments, loads the trip through TripDetailsViewModel, and drives a two-item business-expense
 * toggle in the options menu. The arguments are read in onCreate, and the view model is
 * initialized in onActivityCreated. Its RenderTrip event stores the trip through onTripLoaded.
 * Because the menu may be built before or after the trip arrives, both onCreateOptionsMenu and
 * onTripLoaded apply the toggle state. Taps on the toggle go to the view model, and its success or
 * failure events set the final visible item.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.tripDetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.annotation.CallSuper
import io.moj.java.sdk.model.Trip
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.util.hasBisinessTag
import io.moj.mobile.android.motion.util.extension.observeEvents
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Base screen of Trip Details Screen
 */
abstract class TripDetailsBaseFragment : BaseFragment(), View.OnClickListener {

    companion object {

        private const val ARG_VEHICLE_ID = "ARG_VEHICLE_ID"
        private const val ARG_TRIP_ID = "ARG_TRIP_ID"

        /**
         * Builds the bundle that onCreate expects. A fragment of this type created without these
         * keys throws in onCreate.
         */
        fun newArgument(vehicleId: String, tripId: String): Bundle {
            val bundle = Bundle()
            bundle.putString(ARG_VEHICLE_ID, vehicleId)
            bundle.putString(ARG_TRIP_ID, tripId)

            return bundle
        }
    }

    private val viewModel by viewModel<TripDetailsViewModel>()

    /**
     * Together these form the toggle: triggerBusinessExpenses makes exactly one of them visible.
     * Both stay null until the menu is created.
     */
    private var bizOffMenuItem: MenuItem? = null
    private var bizOnMenuItem: MenuItem? = null

    protected lateinit var vehicleId: String
    protected lateinit var tripId: String
    /**
     * Stays null until the first RenderTrip event reaches onTripLoaded.
     */
    protected var trip: Trip? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! throws if the arguments or either key are missing.
        vehicleId = arguments?.getString(ARG_VEHICLE_ID)!!
        tripId = arguments?.getString(ARG_TRIP_ID)!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // Without this, onCreateOptionsMenu would not be called and the business toggle would
        // never appear.
        setHasOptionsMenu(true)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        observeEvents(this, viewModel.eventsLiveData) { handleEvents(it) }

        // The trip arrives later as a RenderTrip event handled by handleEvents.
        viewModel.initialize(tripId, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_business_delete, menu)
        // Set the custom view for business expenses
        bizOffMenuItem = menu.findItem(R.id.biz_expense_off)
        // Clicks land on the action views, not on onOptionsItemSelected, so onClick matches the
        // button ids inside those views.
        bizOffMenuItem!!.actionView.setOnClickListener(this)
        bizOnMenuItem = menu.findItem(R.id.biz_expense_on)
        bizOnMenuItem!!.actionView.setOnClickListener(this)

        // Handles the business toggle in the UI if the trip object is available
        trip?.let { this.triggerBusinessExpenses(it.hasBisinessTag) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.delete -> {
                trackEvent(Event.CAR_TIMELINE_TRIP_DETAIL_DELETE_TRIP_TAPPED)
                //TODO delete trip
                Toast.makeText(context, "Delete trip!", Toast.LENGTH_SHORT).show()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The off button, shown when the trip has no business tag, requests adding the tag, and the on
     * button requests removing it. The toggle only changes when the view model replies with an
     * event.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_biz_expense_off -> {
                trackEvent(Event.CAR_TIMELINE_TRIP_DETAIL_BUSINESS_TRIPS_TAPPED)
                viewModel.onAddBusinessTripTag(vehicleId, tripId)
            }
            R.id.btn_biz_expense_on -> {
                trackEvent(Event.CAR_TIMELINE_TRIP_DETAIL_BUSINESS_TRIPS_TAPPED)
                viewModel.onRemoveBusinessTripTag(vehicleId, tripId)
            }
        }
    }

    /**
     * Subclasses may extend this. From handleEvents, isFirstLoad is always true.
     */
    open fun onTripLoaded(trip: Trip, isFirstLoad: Boolean) {
        this.trip = trip
        this.triggerBusinessExpenses(trip.hasBisinessTag)
    }

    /**
     * Each failure event restores the state from before the request. For example, AddTagFailure
     * passes false, so the off item shows again.
     */
    private fun handleEvents(event: TripDetailsViewModel.Event) {
        when (event) {
            is TripDetailsViewModel.Event.RenderTrip -> this.onTripLoaded(event.trip, true)
            is TripDetailsViewModel.Event.HideProgress -> dialogHelper?.dismissProgress()
            is TripDetailsViewModel.Event.ShowProgress -> dialogHelper?.showProgress(R.string.updating)
            is TripDetailsViewModel.Event.AddTagSuccess -> this.triggerBusinessExpenses(true)
            is TripDetailsViewModel.Event.RemoveTagSuccess -> this.triggerBusinessExpenses(false)
            is TripDetailsViewModel.Event.RemoveTagFailure -> this.triggerBusinessExpenses(true)
            is TripDetailsViewModel.Event.AddTagFailure -> this.triggerBusinessExpenses(false)
        }
    }

    /**
     * Overrides must call super to keep the menu items in sync. For example, isEnabled = true
     * hides the off item and shows the on item. Before the menu exists, both calls do nothing.
     */
    @CallSuper
    open protected fun triggerBusinessExpenses(isEnabled: Boolean) {
        bizOffMenuItem?.setVisible(!isEnabled)
        bizOnMenuItem?.setVisible(isEnabled)
    }
}
