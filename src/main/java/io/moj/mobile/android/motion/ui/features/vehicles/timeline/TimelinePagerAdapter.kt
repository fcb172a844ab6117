/*
 * Delegation adapter for the paged timeline. It registers one delegate per row kind (date header,
 * completed trip, loading footer, other event) and starts with a single loading-footer row.
 * timelineTransformer turns raw timeline items into that row list. hideFooter and showFooter add
 * or remove the one shared footer instance as paging state changes. Row clicks go to the
 * OnItemClickListener and trip actions to the OnTripViewsClickListener.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.timeline

import android.content.Context

import io.moj.mobile.android.motion.data.model.timeline.TimelineItem
import io.moj.mobile.android.motion.data.model.timeline.TimelineType
import io.moj.mobile.android.motion.ui.features.vehicles.timeline.TimelineListItemModel.DateItemModel
import io.moj.mobile.android.motion.ui.features.vehicles.timeline.TimelineListItemModel.EventItemModel
import io.moj.mobile.android.motion.ui.features.vehicles.timeline.TimelineListItemModel.PageLoadingItemModel
import io.moj.mobile.android.motion.ui.features.vehicles.timeline.TimelineListItemModel.TimelineItemModel
import io.moj.mobile.android.motion.ui.features.vehicles.timeline.adapterdelegate.DateAdapter
import io.moj.mobile.android.motion.ui.features.vehicles.timeline.adapterdelegate.EventAdapter
import io.moj.mobile.android.motion.ui.features.vehicles.timeline.adapterdelegate.PageLoadingAdapter
import io.moj.mobile.android.motion.ui.features.vehicles.timeline.adapterdelegate.TripCompleteAdapter
import io.moj.mobile.android.motion.ui.shared.adapterDelegate.ItemModel
import io.moj.mobile.android.motion.ui.shared.adapterDelegate.RecyclerDelegationAdapter
import io.moj.mobile.android.motion.util.ContentUtils

class TimelinePagerAdapter(context: Context, private val itemClickListener: OnItemClickListener, val listener: OnTripViewsClickListener) :
    RecyclerDelegationAdapter(context) {

    /**
     * A single lazily created footer; since it is a plain class, contains and remove match it by
     * reference, so the list holds at most this one footer.
     */
    private val pageLoadView: PageLoadingItemModel by lazy {
        PageLoadingItemModel()
    }
    val timelineTransformer: RecyclerDelegationAdapter.Transform<TimelineItem> = object : RecyclerDelegationAdapter.Transform<TimelineItem> {
        override fun transform(items: List<TimelineItem>): List<ItemModel> = mutableListOf<ItemModel>().apply {
            // add date header for each day
            val daily = items.groupBy { ContentUtils.formatTripDate(context, it.startTimeAsLong) }
            daily.forEach { (dateString, events) ->
                add(DateItemModel().apply { formattedDate = dateString })
                events.forEach { event ->
                    val adapterItem = when (event.type) {
                        TimelineType.TRIP_COMPLETED -> TimelineItemModel(event)
                        else -> EventItemModel(event)
                    }
                    add(adapterItem)
                }
            }
        }

    }

    init {
        addDelegate(DateAdapter(context))
        addDelegate(
            TripCompleteAdapter(
                context,
                itemClickListener,
                listener
            )
        )
        addDelegate(PageLoadingAdapter(context))
        addDelegate(EventAdapter(context, null, itemClickListener))
        // The list starts with the footer, so a loading row is showing before any page has been
        // set.
        items.add(pageLoadView)
    }

    fun hideFooter() {
        // The membership check makes repeated calls harmless and avoids a needless full refresh.
        if (items.contains(pageLoadView)) {
            items.remove(pageLoadView)
            notifyDataSetChanged()
        }
    }

    fun showFooter() {
        // Adds the footer at the end only if it is absent, keeping a single loading row.
        if (!items.contains(pageLoadView)) {
            items.add(pageLoadView)
            notifyDataSetChanged()
        }
    }

    interface OnItemClickListener {
        fun onItemClicked(timelineItem: TimelineItem)
    }

    interface OnTripViewsClickListener {
        fun onWasDriverClicked(tripId: String, enabled: Boolean)

        fun onBusinessExpenseClicked(tripId: String, enabled: Boolean, taggingListener: Tagging)
        fun onEventsClicked(position: Int)
    }
    /**
     * Handed over with a business-expense click so the receiver can report, for that trip, that
     * tagging started, finished with a tag, or failed.
     */
    interface Tagging{
        fun onTagStarted(tripId: String)
        fun onTagDone(tripId: String, tag: String)
        fun onTagFailed(tripId: String)
    }

}
