package io.moj.mobile.android.motion.ui.features.vehicles.gasStations.list

import io.moj.mobile.android.motion.data.model.opis.GasStation
import kotlin.math.pow
import kotlin.math.sqrt

fun GasStation.price(filter: GasStationsFilter?): Float? = when(filter) {
    GasStationsFilter.Unleaded -> unleadedPrice
    GasStationsFilter.Midgrade -> midGradePrice
    GasStationsFilter.Premium -> premiumPrice
    GasStationsFilter.Diesel -> dieselPrice
    else -> unleadedPrice
}

fun GasStation.date(filter: GasStationsFilter): Long = when(filter) {
    GasStationsFilter.Unleaded -> unleadedDate
    GasStationsFilter.Midgrade -> midGradeDate
    GasStationsFilter.Premium -> premiumDate
    GasStationsFilter.Diesel -> dieselDate
    else -> unleadedDate
}

/**
 * Stations with no price for the chosen fuel are left out, and a null filter means unleaded. The
 * range is the mean plus or minus one population standard deviation: prices 3.00, 3.50 and 4.00
 * give a mean of 3.50, a std of about 0.41 and a range of about 3.09..3.91.
 */
fun List<GasStation>.calcPriceSummary(filter: GasStationsFilter? = null): PriceSummary {
    val prices = map { it.price(filter) }.mapNotNull { it }
    if (prices.isNotEmpty()) {
        val min = prices.min()!!
        val max = prices.max()!!
        val count = prices.size
        val average = prices.sum() / prices.size
        val variance = prices.map { (it - average).pow(2) }.sum() / count
        val std = sqrt(variance)
        return PriceSummary(min, max, count, (average-std)..(average+std))
    } else {
        return PriceSummary()
    }
}
