/*
 * Drives the gas station list screen. It sets up the recycler with a GasStationsAdapter whose
 * clicks go to the fragment, shows the current sort and filter labels, and forwards toggle-button
 * clicks to the fragment. The fragment calls updateSort, updateFilter and updateStations. The
 * filter is also pushed into the adapter, while the sort is only stored and shown.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.gasStations.list

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.moj.java.sdk.model.enums.DistanceUnit
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.opis.GasStation
import io.moj.mobile.android.motion.data.util.UnitConversionManager
import io.moj.mobile.android.motion.util.extension.app

import java.math.RoundingMode

import org.koin.android.ext.android.get

class GasStationsListPresenter(
    val view: View,
    val fragment: GasStationsListFragment
) : View.OnClickListener {

    private val context = view.context
    /**
     * Declared before the init block so it already exists when init calls updateFilter, which
     * writes adapter.filter.
     */
    private val adapter = GasStationsAdapter(fragment::onGasStationClick)

    lateinit var sort: GasStationsSort
    lateinit var filter: GasStationsFilter

    init {
        // Setting both defaults here fills the lateinit sort and filter before anything can read
        // them.
        updateSort(GasStationsSort.NEARBY) // update the UI
        updateFilter(GasStationsFilter.Unleaded) // update the UI
        view.findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        view.findViewById<ImageView>(R.id.toggleViewButton).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        if (v == view.findViewById<ImageView>(R.id.toggleViewButton)) {
            fragment.onToggleViewClicked()
        }
    }

    fun updateSort(sort: GasStationsSort) {
        this.sort = sort
        view.findViewById<TextView>(R.id.sortTextView).text = context.getString(
            R.string.gas_stations_sort_label,
            context.getString(sort.nameRes))
    }

    fun updateFilter(filter: GasStationsFilter) {
        this.filter = filter
        adapter.filter = filter
        view.findViewById<TextView>(R.id.filterTextView).text = context.getString(
            R.string.gas_stations_filter_label,
            context.getString(filter.nameRes))
    }

    fun updateStations(stations: List<GasStation> ) {
        adapter.stations = stations.map {
            // Overwrites each station's distance in place: null becomes 0, the value goes through
            // the MILES converter, then it is rounded to one decimal with HALF_DOWN, so 2.35 gives
            // 2.3 and 2.36 gives 2.4.
            it.distanceToStation = context.app.get<UnitConversionManager>().getConverter(DistanceUnit.MILES)
                .convert((it.distanceToStation ?: 0.0).toFloat())
                .toBigDecimal().setScale(1, RoundingMode.HALF_DOWN)
                .toDouble()
            it
        }
    }
}
