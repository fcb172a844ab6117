/*
 * setPlaces replaces the list as a whole, and the row count is derived from that list and the
 * expanded flag. Positions map directly to indices in places. The More row takes index
 * COLLAPSED_COUNT only while the list is collapsed, which is why onBindViewHolder binds only
 * PlaceViewHolder rows. Expanding works one way only: nothing, not even setPlaces, sets expanded
 * back to false.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.location

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.PlaceWrapper

/**
 * The places searched before, newest first, under the roadside location search. Collapsed, it
 * shows the first [COLLAPSED_COUNT] and a "More" row when there are more; More expands it.
 */
class LocationPickerHistorySearchAdapter(
    private val historyListener: OnHistoryItemClicked,
    private val moreListener: OnMoreItemClicked
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnHistoryItemClicked {
        fun onAddressItemClicked(s: PlaceWrapper)
    }

    interface OnMoreItemClicked {
        fun onMoreItemClicked(view: View)
    }

    private val places = ArrayList<PlaceWrapper>()
    private var expanded = false

    fun setPlaces(places: Collection<PlaceWrapper>) {
        this.places.clear()
        this.places.addAll(places)
        notifyDataSetChanged()
    }

    /**
     * With 5 places collapsed, the count is 3 and position 2 is More. With 2 places there is no
     * More row and the count is 2. After expanding, 5 places give 5 rows.
     */
    private val hasMoreRow: Boolean
        get() = !expanded && places.size > COLLAPSED_COUNT

    override fun getItemCount(): Int = if (hasMoreRow) COLLAPSED_COUNT + 1 else places.size

    override fun getItemViewType(position: Int): Int =
        if (hasMoreRow && position == COLLAPSED_COUNT) VIEW_TYPE_MORE else VIEW_TYPE_PLACE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_TYPE_MORE) {
            // The listener is set once, when the holder is created; this works because expanding
            // does not depend on the row's position.
            object : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_search_history_more, parent, false)) {}.apply {
                itemView.setOnClickListener { view ->
                    expanded = true
                    // The list is expanded before the listener hears of the tap, so the listener
                    // already sees the full list.
                    notifyDataSetChanged()
                    moreListener.onMoreItemClicked(view)
                }
            }
        } else {
            PlaceViewHolder(inflater.inflate(R.layout.item_search_history, parent, false))
        }
    }

    /**
     * The More holder is skipped, so places[position] is read only for place rows, which lie
     * within bounds.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? PlaceViewHolder)?.bind(places[position])
    }

    private inner class PlaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(R.id.txt_title)
        private val subtitle: TextView = itemView.findViewById(R.id.txt_subtitle)

        fun bind(place: PlaceWrapper) {
            title.text = place.name
            subtitle.text = place.fullAddress
            // Set again on every bind, so a reused row reports the place it currently shows.
            itemView.setOnClickListener { historyListener.onAddressItemClicked(place) }
        }
    }

    companion object {
        const val COLLAPSED_COUNT = 2
        private const val VIEW_TYPE_PLACE = 0
        private const val VIEW_TYPE_MORE = 1
    }
}
