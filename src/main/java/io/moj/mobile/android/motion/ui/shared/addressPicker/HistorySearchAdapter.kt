/*
 * Rows come from a private copy of the entries, which setHistoryAddresses replaces in the order
 * the deque iterates. The row count and the view types are both derived from hasMoreRow. Calling
 * setHistoryState therefore changes how many rows exist and whether the last one is the More row.
 * Both setters redraw the whole list. Entry rows pass their entry to the history listener when
 * tapped, and the More row passes its view to the more listener.
 */
package io.moj.mobile.android.motion.ui.shared.addressPicker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.PlaceWrapper
import java.util.Deque

/**
 * The search history of the location picker, newest first: places and gas stations. Collapsed, it
 * shows the first [COLLAPSED_COUNT] entries and a "More" row when there are more; expanded, all of
 * them.
 */
class HistorySearchAdapter(
    private val context: Context,
    entries: List<HistorySearchable>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnHistoryItemClicked {
        fun onAddressItemClicked(historySearchable: HistorySearchable)
    }

    interface OnMoreItemClicked {
        fun onMoreItemClicked(view: View)
    }

    enum class HistoryState {
        COLLAPSED,
        EXPANDED
    }

    /**
     * This is a copy, so later changes to the constructor's list do not reach the adapter.
     */
    private val entries = ArrayList(entries)
    private var state = HistoryState.COLLAPSED
    private var historyItemClickedListener: OnHistoryItemClicked? = null
    private var moreItemClickedListener: OnMoreItemClicked? = null

    fun setOnHistoryItemClickedListener(listener: OnHistoryItemClicked?) {
        historyItemClickedListener = listener
    }

    fun setOnMoreItemClickedListener(listener: OnMoreItemClicked?) {
        moreItemClickedListener = listener
    }

    fun setHistoryAddresses(history: Deque<HistorySearchable>) {
        entries.clear()
        entries.addAll(history)
        notifyDataSetChanged()
    }

    fun setHistoryState(state: HistoryState) {
        this.state = state
        notifyDataSetChanged()
    }

    /**
     * With 5 entries this is true only while collapsed; with 2 entries it is false in either
     * state.
     */
    private val hasMoreRow: Boolean
        get() = state == HistoryState.COLLAPSED && entries.size > COLLAPSED_COUNT

    /**
     * Collapsed with 5 entries gives 3 rows (2 entries plus More), expanded gives 5, and collapsed
     * with 2 entries gives 2 rows and no More row.
     */
    override fun getItemCount(): Int = if (hasMoreRow) COLLAPSED_COUNT + 1 else entries.size

    /**
     * When present, the More row sits at position COLLAPSED_COUNT, right after the entries shown.
     */
    override fun getItemViewType(position: Int): Int =
        if (hasMoreRow && position == COLLAPSED_COUNT) VIEW_TYPE_MORE else VIEW_TYPE_ENTRY

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        return if (viewType == VIEW_TYPE_MORE) {
            MoreViewHolder(inflater.inflate(R.layout.item_search_history_more, parent, false))
        } else {
            EntryViewHolder(inflater.inflate(R.layout.item_search_history, parent, false))
        }
    }

    /**
     * The More row has nothing to bind. Every entry row's position is below entries.size, so
     * indexing entries here stays in range.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? EntryViewHolder)?.bind(entries[position])
    }

    private inner class EntryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val icon: ImageView = itemView.findViewById(R.id.img_icon)
        private val title: TextView = itemView.findViewById(R.id.txt_title)
        private val subtitle: TextView = itemView.findViewById(R.id.txt_subtitle)
        /**
         * The layout's distance field is reused to show the gas price.
         */
        private val price: TextView = itemView.findViewById(R.id.txt_distance)

        fun bind(entry: HistorySearchable) {
            // The listener field is read at click time, so a listener set after binding still gets
            // the click.
            itemView.setOnClickListener { historyItemClickedListener?.onAddressItemClicked(entry) }
            when (entry) {
                is HistoryGasStation -> {
                    icon.setImageResource(R.drawable.ic_local_gas_station_black_24dp)
                    title.text = entry.name
                    subtitle.text = entry.address
                    price.text = entry.price
                }
                is PlaceWrapper -> {
                    icon.setImageResource(R.drawable.ic_place_black_24dp)
                    title.text = entry.name
                    subtitle.text = entry.fullAddress
                    // Cleared so that a recycled row which showed a gas price shows none for a
                    // place.
                    price.text = null
                }
            }
        }
    }

    private inner class MoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // Set once when the holder is created, because the More row carries no entry.
            itemView.setOnClickListener { moreItemClickedListener?.onMoreItemClicked(it) }
        }
    }

    companion object {
        const val COLLAPSED_COUNT = 2
        private const val VIEW_TYPE_ENTRY = 0
        private const val VIEW_TYPE_MORE = 1
    }
}
