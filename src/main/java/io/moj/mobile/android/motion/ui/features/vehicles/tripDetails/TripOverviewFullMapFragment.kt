/*
 * Shows one trip on a full-screen map with its start and end times and addresses, on top of
 * TripDetailsBaseFragment. onCreateView inflates the layout and builds a TripOverviewMapPresenter
 * whose initial camera is the user's last known position. onActivityCreated then starts a loader
 * whose callbacks report to that presenter. Each lifecycle callback is forwarded to the presenter,
 * and onTripLoaded fills the text views and hands the trip to the map. Both the back press and the
 * behavior label hide the map before asking TripDetailsActivity to switch screens.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.tripDetails

import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import io.moj.java.sdk.model.Trip
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.loader.AssetDeviceMapLoaderCallbacks
import io.moj.mobile.android.motion.helper.GoogleApiClientHelper
import io.moj.mobile.android.motion.ui.shared.MapConfiguration
import io.moj.mobile.android.motion.util.LocationUtils
import io.moj.mobile.module.utility.android.validation.SanityUtils

import org.joda.time.DateTime
import org.koin.android.ext.android.getKoin

class TripOverviewFullMapFragment : TripDetailsBaseFragment(), View.OnClickListener {
    private lateinit var root: View
    private lateinit var startTimeTextView: TextView
    private lateinit var startAddressTextView: TextView
    private lateinit var endTimeTextView: TextView
    private lateinit var endAddressTextView: TextView

    /**
     * Created only in onCreateView, so every lifecycle method below that calls it must run after
     * the view exists.
     */
    private lateinit var mapPresenter: TripOverviewMapPresenter

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        root = inflater.inflate(R.layout.fragment_trip_details_overview_full_screen_map, container, false)
        val mapContainer = root.findViewById<FrameLayout>(com.metropcs.metrosmartride.R.id.container_map)

        // Configure map
        val mapConfiguration = MapConfiguration.Builder()
                .initialCamera(
                        getKoin().rootScope.get<GoogleApiClientHelper>().
                                lastUserLatLng)
                .build()

        // tag!! throws if the fragment was added without a tag. The vehicle name comes from the
        // host activity's intent extra and is null when that extra is absent.
        mapPresenter = TripOverviewMapPresenter(
                childFragmentManager,
                tag!!,
                mapContainer,
                vehicleId,
                null,
                true,
                mapConfiguration,
                activity?.intent?.getStringExtra("EXTRA_VEHICLE_NAME")
        )
        // Called once, right after construction and before any lifecycle call is forwarded.
        mapPresenter.onCreate()

        startTimeTextView = root.findViewById(R.id.txt_starting_time)
        startAddressTextView = root.findViewById(R.id.txt_starting_address)
        endTimeTextView = root.findViewById(R.id.txt_destination_time)
        endAddressTextView = root.findViewById(R.id.txt_destination_address)
        // Only this label is wired to onClick here; other views keep their own handling.
        root.findViewById<TextView>(R.id.txt_behavior).setOnClickListener(this)

        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Start asset device map loader
        val args = Bundle.EMPTY
        // This runs here rather than in onCreateView because the callbacks need a non-null
        // context and the presenter built there. After a restore, initLoader hands the kept
        // loader to the new presenter.
        loaderManager.initLoader(
                LOADER_ID_ASSET_DEVICE_MAP,
                args,
                AssetDeviceMapLoaderCallbacks(
                        context!!,
                        mapPresenter as AssetDeviceMapLoaderCallbacks.Listener
                )
        )
    }

    /**
     * Returns true even when the host is not a TripDetailsActivity, in which case the map is only
     * hidden.
     */
    override fun onBackPressed(): Boolean {
        mapPresenter.hideMap()

        (activity as? TripDetailsActivity)?.onTripOverview()

        return true
    }

    override fun onStart() {
        super.onStart()

        mapPresenter.onStart()
    }

    override fun onResume() {
        super.onResume()

        mapPresenter.onResume()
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

        mapPresenter.onDestroyView()
    }

    /**
     * Ids other than the behavior label fall through to the base class handler.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.txt_behavior -> {
                mapPresenter.hideMap()
                (activity as? TripDetailsActivity)?.onTripBehavior()
            }
            else -> super.onClick(view)
        }
    }

    /**
     * The text views are filled before the map receives the trip. This can run more than once, as
     * isFirstLoad implies, so setTripLocation must reset every view it touches.
     */
    override fun onTripLoaded(trip: Trip, isFirstLoad: Boolean) {
        super.onTripLoaded(trip, isFirstLoad)

        // Set trip times and locations
        setTripLocation(trip)

        // Set current trip
        mapPresenter.setTrip(trip)
    }

    /**
     * Sets the trip times and addresses
     *
     * @param trip [Trip]
     */
    private fun setTripLocation(trip: Trip) {
        // The trip counts as finished only when it has an end timestamp and completed passes
        // SanityUtils.isTrue. Otherwise the in-progress branch shows the start time alone.
        val tripEnd = trip.endTimestamp
        if (null != tripEnd && SanityUtils.isTrue(trip.completed)) { // Finished trips
            val startDate = DateTime(trip.startTimestamp)
            val endDate = DateTime(trip.endTimestamp)

            // Only the day of the year is compared, in the default zone Joda uses for
            // DateTime(long). For example, a trip from 23:50 to 00:10 falls on different days and
            // so shows dates as well as times.
            if (startDate.dayOfYear == endDate.dayOfYear) {
                // Time within the day
                startTimeTextView.text = DateUtils.formatDateTime(
                        root.context,
                        trip.startTimestamp!!,
                        TIME_FORMATTER
                )
                endTimeTextView.text = DateUtils.formatDateTime(
                        root.context,
                        trip.endTimestamp!!,
                        TIME_FORMATTER
                )
            } else {
                // The Trip span more than 1 day, so display also the day
                startTimeTextView.text = DateUtils.formatDateTime(
                        root.context,
                        trip.startTimestamp!!,
                        TIME_DATE_FORMATTER
                )
                endTimeTextView.text = DateUtils.formatDateTime(
                        root.context,
                        trip.endTimestamp!!,
                        TIME_DATE_FORMATTER
                )
            }

            // The view is shown again here because an earlier load of an unfinished trip may have
            // hidden it.
            endTimeTextView.visibility = View.VISIBLE
        } else {   // Trip in progress
            // startTimestamp!! throws if the trip has no start time.
            startTimeTextView.text = DateUtils.formatDateTime(
                    root.context, trip.startTimestamp!!,
                    TIME_FORMATTER

            )
            // The text is cleared as well as hidden, so no stale end time remains if the view is
            // shown again.
            endTimeTextView.text = ""
            endTimeTextView.visibility = View.GONE
        }

        // Trip Locations
        val startAddress = LocationUtils.formatAddress(trip.startLocation).let {
            // TextUtils.isEmpty is true for both null and "", so either case falls back to the
            // unknown-address string.
            if (TextUtils.isEmpty(it)) {
                root.context.getString(R.string.vehicle_trip_details_unknown_address)
            } else {
                it
            }
        }

        startAddressTextView.text = startAddress

        val endAddress = LocationUtils.formatAddress(trip.endLocation).let {
            if (TextUtils.isEmpty(it)) {
                root.context.getString(R.string.vehicle_trip_details_unknown_address)
            } else {
                it
            }
        }

        endAddressTextView.text = endAddress
    }

    companion object {
        private const val TIME_FORMATTER: Int = DateUtils.FORMAT_SHOW_TIME
        /**
         * The flags are combined with a bitwise or, so formatDateTime prints both the date and the
         * time.
         */
        private const val TIME_DATE_FORMATTER: Int = DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE

        /**
         * This is the only loader this fragment starts through its loaderManager.
         */
        private const val LOADER_ID_ASSET_DEVICE_MAP: Int = 0

        val TAG: String = TripOverviewFullMapFragment::class.java.simpleName

        private fun newArgument(vehicleId: String, tripId: String) = TripDetailsBaseFragment.newArgument(vehicleId, tripId)

        /**
         * Passing the ids through the arguments bundle, rather than a constructor, lets the
         * framework restore them when it recreates the fragment.
         */
        fun newInstance(vehicleId: String, tripId: String): TripOverviewFullMapFragment =
                TripOverviewFullMapFragment().apply {
                    arguments = newArgument(vehicleId, tripId)
                }
    }
}
