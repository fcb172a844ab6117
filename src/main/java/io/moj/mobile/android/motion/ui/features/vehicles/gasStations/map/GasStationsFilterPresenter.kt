/*
 * Drives the sort and filter header shown above the gas station screens, along with its list/map
 * toggle button. It starts on the nearby sort and the unleaded filter, writes both labels into
 * their text views, and then hides the sort label. Callers change the shown values through
 * updateSort and updateFilter, each of which stores the choice and rewrites the matching label. A
 * tap on the toggle is forwarded to the owning fragment, whose type also decides which icon the
 * button shows.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.gasStations.map

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.GasStationsFragment
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.list.GasStationsFilter
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.list.GasStationsListFragment
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.list.GasStationsSort

class GasStationsFilterPresenter(val view: View, val fragment: GasStationsFragment) : View.OnClickListener {

    private val context: Context = view.context
    lateinit var sort: GasStationsSort
    lateinit var filter: GasStationsFilter

    /**
     * The lateinit fields must be assigned here before any read; the sort label is still filled in
     * even though it is hidden just below.
     */
    init {
        sort = GasStationsSort.NEARBY
        updateSort(sort)
        filter = GasStationsFilter.Unleaded
        updateFilter(filter)
        view.findViewById<TextView>(R.id.sortTextView).visibility = View.GONE
        view.findViewById<ImageView>(R.id.toggleViewButton).setImageResource(getToggleIcon())
        view.findViewById<ImageView>(R.id.toggleViewButton).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        fragment.onToggleViewClicked()
    }

    fun updateSort(sort: GasStationsSort) {
        this.sort = sort
        view.findViewById<TextView>(R.id.sortTextView).text = context.getString(R.string.gas_stations_sort_label,
                context.getString(sort.nameRes))
    }

    fun updateFilter(filter: GasStationsFilter) {
        this.filter = filter
        view.findViewById<TextView>(R.id.filterTextView).text = context.getString(R.string.gas_stations_filter_label,
                context.getString(filter.nameRes))
    }

    /**
     * The icon names the view to switch to: a map fragment shows the list icon, while a list
     * fragment or any other fragment shows the map icon.
     */
    @DrawableRes
    private fun getToggleIcon(): Int {
        return when (fragment) {
            is GasStationsMapFragment -> {
                R.drawable.ic_gas_stations_list
            }
            is GasStationsListFragment -> {
                R.drawable.ic_gas_stations_map
            }
            else -> {
                R.drawable.ic_gas_stations_map
            }
        }
    }
}
