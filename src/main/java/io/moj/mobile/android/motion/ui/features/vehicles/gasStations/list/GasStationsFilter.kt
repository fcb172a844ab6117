/*
 * Fuel grades the station list can be filtered by, each with a string resource for its label shown
 * by the presenter.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.gasStations.list

import androidx.annotation.StringRes
import io.moj.mobile.android.motion.R

enum class GasStationsFilter(@StringRes val nameRes: Int){
    Unleaded(R.string.gas_stations_sort_filter_regular),
    Midgrade(R.string.gas_stations_sort_filter_midgrade),
    Premium(R.string.gas_stations_sort_filter_premium),
    Diesel(R.string.gas_stations_sort_filter_diesel)
}
