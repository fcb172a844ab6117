/*
 * Sets up the car timeline list: a vertical RecyclerView backed by a TimelinePagerAdapter, with a
 * paging scroll listener tied to the swipe-refresh layout. Data comes in through setTimeline,
 * which turns raw timeline items into date-grouped row models. Page requests from scrolling go out
 * through Listener.onNextPage. The caller answers with onPageComplete or onPagingFailure, and both
 * also stop the refresh spinner. Item clicks from the adapter are passed on to the same Listener.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.timeline

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.metropcs.metrosmartride.R

import io.moj.java.sdk.model.Trip
import io.moj.mobile.android.motion.data.model.timeline.TimelineItem

class CarTimelinePresenter(
    root: View,
    private val listener: Listener,
    tripCompleteClickListener: TimelinePagerAdapter.OnTripViewsClickListener
) : TimelinePagerAdapter.OnItemClickListener {

    private val context: Context = root.context
    private var recycler: RecyclerView = root.findViewById(R.id.recycler)
    var swipeRefreshLayout = root.findViewById<SwipeRefreshLayout>(io.moj.mobile.android.motion.R.id.refresh_layout)
    private var adapterDelegate: TimelinePagerAdapter
    private var paginator: PagingFooterScrollListener

    init {
        recycler.layoutManager = LinearLayoutManager(context)
        adapterDelegate = TimelinePagerAdapter(
            context,
            this,
            tripCompleteClickListener
        )
        recycler.adapter = adapterDelegate
        // Only forwards the scroll-triggered page request; deciding when to ask is left to the
        // base listener.
        paginator = object : PagingFooterScrollListener() {
            override fun onNextPage() {
                listener.onNextPage()
            }
        }
        // Bound after the adapter is attached, so the paginator works with the same adapter the
        // list displays.
        paginator.bind(recycler, adapterDelegate, swipeRefreshLayout)
    }

    override fun onItemClicked(timelineItem: TimelineItem) {
        listener.onItemClicked(timelineItem)
    }

    fun notifyAdapter() {
        adapterDelegate.notifyDataSetChanged()
    }

    fun setTimeline(timeline: List<TimelineItem>) {
        // Gives the adapter the rows its own transformer builds: a date header per day, each
        // followed by trip or event rows.
        adapterDelegate.setItems(adapterDelegate.timelineTransformer.transform(timeline))
    }

    fun onPageComplete(hasMore: Boolean) {
        paginator.onPageComplete(hasMore)
        updateRefreshingStatus()
    }

    /**
     * Called after both success and failure, so a pull-to-refresh never stays spinning once a page
     * request has been answered.
     */
    private fun updateRefreshingStatus() {
        swipeRefreshLayout.isRefreshing = false
    }

    fun onPagingFailure() {
        paginator.onPagingFailure()
        updateRefreshingStatus()
    }

    /**
     * Counts adapter rows, which can include date headers and the loading footer as well as
     * timeline items.
     */
    fun getTimelineItemsSize(): Int = adapterDelegate.itemCount

    fun setTrip(trip: Trip?) {
    }

    interface Listener {
        fun onNextPage()

        fun onWasDriverClicked(tripId: String, enabled: Boolean)

        fun onItemClicked(timelineItem: TimelineItem)
    }
}
