package io.moj.mobile.android.motion.ui.features.vehicles.timeline

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.moj.java.sdk.Resource
import io.moj.java.sdk.model.Vehicle
import io.moj.java.sdk.model.response.DataResponse
import io.moj.java.sdk.utils.TimeUtils
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.GetCarTimelineCallback
import io.moj.mobile.android.motion.data.callback.GetCarTimelineDataPersistingCallback
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.callback.UpdateTripTagDataPersistingCallback
import io.moj.mobile.android.motion.data.loader.CarTimelineLoaderCallbacks
import io.moj.mobile.android.motion.data.loader.VehicleLoaderCallbacks
import io.moj.mobile.android.motion.data.model.timeline.TimelineItem
import io.moj.mobile.android.motion.extension.getDetailViewIntent
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.util.BUSINESS_TAG
import io.moj.mobile.android.motion.util.VehicleUtils
import org.koin.android.ext.android.get
import retrofit2.Call
import retrofit2.Response

/**
 * The "Timeline" tab of a vehicle: its trips and events, newest first, grouped by day. What is
 * stored is shown at once; the newest page is fetched when the screen opens or is pulled down, and
 * older pages as the list scrolls to its end. Trips can be tagged as business trips, or excluded
 * from the driver score, from their row.
 */
class CarTimelineFragment : BaseFragment(),
    CarTimelinePresenter.Listener,
    TimelinePagerAdapter.OnTripViewsClickListener,
    CarTimelineLoaderCallbacks.Listener,
    GetCarTimelineCallback.Listener,
    VehicleLoaderCallbacks.Listener {

    companion object {
        private const val ARG_VEHICLE_ID = "ARG_VEHICLE_ID"
        private const val ARG_CREATED_ON = "ARG_CREATED_ON"
        private const val ARG_SHOW_OVERLAY = "ARG_SHOW_OVERLAY"

        private const val LOADER_ID_TIMELINE = 0
        private const val LOADER_ID_VEHICLE = 1

        private const val REQUEST_CODE_API_GET_TIMELINE = 1

        /** Items asked for per page; a shorter page is the last one. */
        const val PAGE_SIZE = 20

        const val TAG_EXCLUDE_DRIVER_SCORE = "excludedriverscore"

        /**
         * @param createdOn when the vehicle was added (epoch millis); nothing older is shown
         * @param showOverlay covers the list with a spinner until the first page has arrived
         */
        fun newInstance(vehicleId: String, createdOn: Long, showOverlay: Boolean): CarTimelineFragment =
            CarTimelineFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_VEHICLE_ID, vehicleId)
                    putLong(ARG_CREATED_ON, createdOn)
                    putBoolean(ARG_SHOW_OVERLAY, showOverlay)
                }
            }
    }

    private lateinit var vehicleId: String
    private var createdOn: Long = 0L
    private var vehicle: Vehicle? = null

    private lateinit var presenter: CarTimelinePresenter
    private lateinit var emptyView: View
    private lateinit var overlayView: View

    /** The start time of the oldest item shown; the next page asks for items before it. */
    private var oldestTimestamp: Long? = null
    private var hasMorePages = true
    private var pageInFlight = false
    private var itemCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // newInstance always sets the arguments; a fragment built any other way has nothing to show.
        val args = requireArguments()
        vehicleId = args.getString(ARG_VEHICLE_ID)!!
        createdOn = args.getLong(ARG_CREATED_ON)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_car_timeline, container, false)
        presenter = CarTimelinePresenter(root, this, this)
        presenter.swipeRefreshLayout.setOnRefreshListener { requestPage(newest = true) }
        emptyView = root.findViewById(R.id.container_empty)
        overlayView = root.findViewById(R.id.container_overlay)
        overlayView.visibility =
            if (requireArguments().getBoolean(ARG_SHOW_OVERLAY)) View.VISIBLE else View.GONE
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val context = requireContext()
        loaderManager.initLoader(
            LOADER_ID_VEHICLE, VehicleLoaderCallbacks.newArguments(vehicleId),
            VehicleLoaderCallbacks.newInstance(context, this)
        )
        // The window stays open at the top, so new items join the list as they are stored.
        loaderManager.initLoader(
            LOADER_ID_TIMELINE, Bundle.EMPTY,
            CarTimelineLoaderCallbacks.newInstance(context, vehicleId, createdOn, Long.MAX_VALUE, this)
        )
    }

    //region loaders

    override fun onVehicleLoaded(vehicle: Vehicle?) {
        this.vehicle = vehicle
        presenter.notifyAdapter()
    }

    /**
     * The first delivery also fetches the newest page, so the stored list is brought up to date.
     */
    override fun onLocationsLoaded(
        vehicleId: String,
        startTimestamp: Long,
        endTimestamp: Long,
        timeline: List<TimelineItem>,
        isFirstLoad: Boolean
    ) {
        itemCount = timeline.size
        oldestTimestamp = timeline.minOfOrNull { it.startTimeAsLong }
        presenter.setTimeline(timeline)
        // Setting the rows drops the loading footer; it comes back while more pages may follow.
        if (!pageInFlight) presenter.onPageComplete(hasMorePages)
        updateEmptyState()

        if (isFirstLoad) requestPage(newest = true)
    }

    //endregion

    //region paging

    private fun requestPage(newest: Boolean) {
        if (pageInFlight) return
        val app = getApp() ?: return
        val api = get<MojioClient>().restV3 ?: return
        pageInFlight = true
        // No "to" asks for the newest items; otherwise the items before the oldest one shown.
        val to = if (newest) null else oldestTimestamp?.let { TimeUtils.convertMillisToTimestamp(it) }
        api.getTimeline(vehicleId, to, PAGE_SIZE).enqueue(
            GetCarTimelineDataPersistingCallback(
                vehicleId, app,
                GetCarTimelineCallback(this, REQUEST_CODE_API_GET_TIMELINE, false)
            )
        )
    }

    override fun onNextPage() {
        if (hasMorePages && !pageInFlight) {
            requestPage(newest = false)
        } else {
            presenter.onPageComplete(hasMorePages)
        }
    }

    override fun onApiGetTimelineSuccess(timeline: List<TimelineItem>?) {
        pageInFlight = false
        hasMorePages = (timeline?.size ?: 0) >= PAGE_SIZE
        if (view == null) return
        presenter.onPageComplete(hasMorePages)
        overlayView.visibility = View.GONE
        updateEmptyState()
    }

    override fun onApiGetTimelineError(
        call: Call<DataResponse<TimelineItem>>?,
        response: Response<DataResponse<TimelineItem>>?
    ) {
        pageInFlight = false
        if (view == null) return
        presenter.onPagingFailure()
        overlayView.visibility = View.GONE
        updateEmptyState()
    }

    override fun syncData(requestCode: Int) {
        if (requestCode == REQUEST_CODE_API_GET_TIMELINE) {
            requestPage(newest = oldestTimestamp == null)
        } else {
            super.syncData(requestCode)
        }
    }

    private fun updateEmptyState() {
        emptyView.visibility = if (itemCount == 0 && !pageInFlight) View.VISIBLE else View.GONE
    }

    //endregion

    //region clicks

    override fun onItemClicked(timelineItem: TimelineItem) {
        val vehicleName = VehicleUtils.normalizeVehicleName(requireContext(), vehicle)
        timelineItem.getDetailViewIntent(context, vehicleId, vehicleName)?.let { startActivity(it) }
    }

    override fun onEventsClicked(position: Int) {
        // The row expands or collapses its events itself.
    }

    /**
     * enabled says the trip is excluded now, so the tap counts it again, and the other way round.
     */
    override fun onWasDriverClicked(tripId: String, enabled: Boolean) {
        updateTag(tripId, TAG_EXCLUDE_DRIVER_SCORE, add = !enabled, tagging = null)
    }

    /**
     * enabled says the trip is a business trip now, so the tap removes the tag, or adds it.
     */
    override fun onBusinessExpenseClicked(tripId: String, enabled: Boolean, taggingListener: TimelinePagerAdapter.Tagging) {
        updateTag(tripId, BUSINESS_TAG, add = !enabled, tagging = taggingListener)
    }

    /**
     * Sends the tag change; the trip is fetched again and its timeline entry updated before the
     * row is told, so the list and the trip details agree.
     */
    private fun updateTag(tripId: String, tag: String, add: Boolean, tagging: TimelinePagerAdapter.Tagging?) {
        val app = getApp() ?: return
        val rest = get<MojioClient>().rest() ?: return
        tagging?.onTagStarted(tripId)
        presenter.notifyAdapter()

        val call = if (add) {
            rest.addTag(Resource.VEHICLE.path, vehicleId, Resource.TRIP.path, tripId, tag)
        } else {
            rest.removeTag(Resource.VEHICLE.path, vehicleId, Resource.TRIP.path, tripId, tag)
        }
        call.enqueue(
            UpdateTripTagDataPersistingCallback(app, vehicleId, tripId,
                TagCallback(this, tripId, tag, tagging))
        )
    }

    private fun onTagResult(tripId: String, tag: String, tagging: TimelinePagerAdapter.Tagging?, success: Boolean) {
        if (success) {
            tagging?.onTagDone(tripId, tag)
        } else {
            tagging?.onTagFailed(tripId)
            dialogHelper?.showErrorMessageDialog(
                R.string.dialog_title_network_error, getString(R.string.error_unknown), true
            )
        }
        if (view != null) presenter.notifyAdapter()
    }

    /**
     * Reports the tag answer to the fragment if it is still there.
     */
    private class TagCallback(
        parent: CarTimelineFragment,
        private val tripId: String,
        private val tag: String,
        private val tagging: TimelinePagerAdapter.Tagging?
    ) : LoggingCallback<List<String>>(parent.context, CarTimelineFragment::class.java.simpleName) {

        private val parentRef = java.lang.ref.WeakReference(parent)

        override fun onCallbackResponse(call: Call<List<String>>, response: Response<List<String>>) {
            parentRef.get()?.onTagResult(tripId, tag, tagging, response.isSuccessful)
        }

        override fun onCallbackFailure(call: Call<List<String>>, t: Throwable) {
            parentRef.get()?.onTagResult(tripId, tag, tagging, false)
        }
    }

    //endregion
}
