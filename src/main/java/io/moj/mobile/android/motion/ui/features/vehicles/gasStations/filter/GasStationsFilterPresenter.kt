/*
 * Connects two radio groups found under root to the fuel-type filter and sort enums: the
 * constructor arguments preselect buttons, and the getters read the checked buttons back as enum
 * values. The companion maps link radio button ids to enum values and are used in both directions.
 * The init block looks up an id from a value, while the getters look up a value from an id. When
 * showSortBy is false, the sort group and its title are hidden, but the sort getter still answers.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.gasStations.filter

import android.view.View
import android.widget.RadioGroup
import android.widget.TextView

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.list.GasStationsFilter
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.list.GasStationsSort

class GasStationsFilterPresenter(
    private val root: View,
    sort: GasStationsSort = GasStationsSort.NEARBY,
    filter: GasStationsFilter = GasStationsFilter.Unleaded,
    private val showSortBy: Boolean = true
) {
    companion object {
        val mapSort: Map<Int, GasStationsSort> = hashMapOf(
            R.id.radio_nearby to GasStationsSort.NEARBY,
            R.id.radio_price to GasStationsSort.PRICE
        )

        val mapFilter: Map<Int, GasStationsFilter> = hashMapOf(
            R.id.radio_regular to GasStationsFilter.Unleaded,
            R.id.radio_midgrade to GasStationsFilter.Midgrade,
            R.id.radio_premium to GasStationsFilter.Premium,
            R.id.radio_diesel to GasStationsFilter.Diesel
        )
    }

    private val filterByGroup = root.findViewById<RadioGroup>(R.id.filterByGroup)
    private val sortByGroup = root.findViewById<RadioGroup>(R.id.sortByGroup)
    private val sortByTitle = root.findViewById<TextView>(R.id.sortBy)

    init {
        // The reverse lookup throws NoSuchElementException from first() if the given value has no
        // radio id in the map.
        sortByGroup.check(mapSort.filterValues { it == sort }.keys.first())
        filterByGroup.check(mapFilter.filterValues { it == filter }.keys.first())
        if (!showSortBy){
            sortByGroup.visibility = View.GONE
            sortByTitle.visibility = View.GONE
        }
    }

    /**
     * checkedRadioButtonId is -1 when nothing is checked, so the lookup misses and NEARBY is
     * returned.
     */
    fun getSortingCriteria(): GasStationsSort =
        mapSort[sortByGroup.checkedRadioButtonId] ?: GasStationsSort.NEARBY

    fun getFilteringCriteria(): GasStationsFilter =
        mapFilter[filterByGroup.checkedRadioButtonId] ?: GasStationsFilter.Unleaded
}
