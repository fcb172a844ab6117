/*
 * Sort orders for the station list, each with a label resource shown by the presenter.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.gasStations.list

import androidx.annotation.StringRes
import io.moj.mobile.android.motion.R

enum class GasStationsSort(@StringRes val nameRes: Int) {
    NEARBY(R.string.gas_stations_sort_nearby),
    PRICE(R.string.gas_stations_sort_price)
}
