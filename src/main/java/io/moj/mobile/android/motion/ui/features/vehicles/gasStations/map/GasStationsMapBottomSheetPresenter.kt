/*
 * Runs a horizontal strip of gas station cards under the map that moves one card at a time, and
 * reports selection to a listener. Stations reach the adapter through setGasStations, while the
 * presenter keeps its own copy in the same deduplicated, distance-sorted order so it can find a
 * station's position. When the map picks a station, setGasStation scrolls to its card and raises
 * scrollFromMap so the scroll listener does not echo that selection back. A user drag clears the
 * flag, and when scrolling stops the first fully visible card is reported as selected.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.gasStations.map

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.metropcs.metrosmartride.R

import io.moj.mobile.android.motion.data.model.opis.GasStation
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.list.GasStationsFilter
import io.moj.mobile.android.motion.ui.shared.addressPicker.HistoryGasStation

class GasStationsMapBottomSheetPresenter(_root: View) : GasStationBottomClickListener {
    private val context: Context = _root.context
    private val recycler: RecyclerView = _root.findViewById(R.id.recycler)
    private val adapter = GasStationBottomSheetAdapter(context, this)
    private val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    /**
     * True while a scroll started by setGasStation is running; reset as soon as the user starts
     * dragging.
     */
    private var scrollFromMap: Boolean = false
    private var listener: OnSelectionListener? = null

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            when (newState) {
                RecyclerView.SCROLL_STATE_DRAGGING -> {
                    scrollFromMap = false
                }
                RecyclerView.SCROLL_STATE_IDLE -> {
                    // Only report a selection when the user scrolled the cards, not the map
                    if (!scrollFromMap) {
                        // findFirstCompletelyVisibleItemPosition returns -1 when no card is fully
                        // shown, so index 0 is used instead.
                        val index = if (layoutManager.findFirstCompletelyVisibleItemPosition() >= 0)
                            layoutManager.findFirstCompletelyVisibleItemPosition()
                        else 0
                        adapter.getItem(index)?.let { listener?.onGasStationSelected(it) }
                    }
                }
            }
        }
    }

    init {
        // Snapping makes each fling settle on a single card, so the fully visible card at idle is
        // the one the user landed on.
        PagerSnapHelper().apply {
            attachToRecyclerView(recycler)
        }
        recycler.adapter = adapter
        recycler.addOnScrollListener(scrollListener)
        recycler.layoutManager = layoutManager
    }

    /**
     * Card taps pass straight through to the listener, and nothing happens if none is set.
     */
    override fun onGasStationCardClicked(gasStation: HistoryGasStation) {
        listener?.onGasStationClicked(gasStation)
    }

    fun setGasStation(gasStation: GasStation) {
        scrollFromMap = true
        recycler.smoothScrollToPosition(gasStations.indexOf(gasStation))
    }

    /**
     * Mirrors the adapter's list so that indexOf here matches the card's position.
     */
    private val gasStations: ArrayList<GasStation> = arrayListOf()

    fun setListener(listener: OnSelectionListener) {
        this.listener = listener
    }

    fun setGasStations(gasStations: List<GasStation>,filter: GasStationsFilter) {
        gasStations.forEach { if (this.gasStations.contains(it).not()) this.gasStations.add(it) }
        if (this.gasStations.size > 1) this.gasStations.sortBy { it.distanceToStation }
        // The raw input is passed on, and the adapter applies the same dedup and sort itself,
        // which keeps both lists in step.
        adapter.setGasStations(gasStations,filter)
    }

    fun clearGasStations() {
        this.gasStations.clear()
        adapter.clearGasStations()
    }

    interface OnSelectionListener {
        fun onGasStationClicked(gasStation: HistoryGasStation)
        fun onGasStationSelected(gasStation: GasStation)
    }
}
