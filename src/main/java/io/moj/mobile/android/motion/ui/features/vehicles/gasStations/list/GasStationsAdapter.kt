/*
 * Lists gas stations in a RecyclerView, showing each station's price for the chosen fuel type, its
 * distance, the age of that price, its address and a price indicator. Assigning stations or filter
 * recomputes priceSummary and redraws every row, so the indicators always compare against the
 * current list and fuel. A click hands the listener the station and the price text as displayed.
 * Top-level extensions pick a price or date per filter and build a PriceSummary from a list
 * without an adapter.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.gasStations.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import io.moj.java.sdk.model.enums.DistanceUnit
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.opis.GasStation
import io.moj.mobile.android.motion.data.util.UnitConversionManager
import io.moj.mobile.android.motion.util.extension.app
import io.moj.mobile.module.utility.android.common.TimeUtils
import io.moj.mobile.module.utility.android.extension.resolveColorRes

import java.text.DecimalFormat
import java.util.Locale

import kotlin.math.pow
import kotlin.math.sqrt

import kotlinx.android.synthetic.main.item_gas_station.view.*

import org.koin.android.ext.android.getKoin

class GasStationsAdapter(
    private val listener: (GasStation, String) -> Unit
) : RecyclerView.Adapter<GasStationsAdapter.ViewHolder>() {

    private val distanceFormat: DecimalFormat by lazy {
        DecimalFormat("####0.0")
    }

    /**
     * A direct assignment here lasts only until stations or filter is set again, because both
     * setters overwrite it.
     */
    var priceSummary: PriceSummary = PriceSummary()
    var filter: GasStationsFilter = GasStationsFilter.Unleaded
        set(value) {
            field = value
            // Prices depend on the fuel type, so the summary is rebuilt from the current stations.
            priceSummary = calcPriceSummary(stations)
            notifyDataSetChanged()
        }

    var stations: List<GasStation> = listOf()
        set(value) {
            field = value
            priceSummary = calcPriceSummary(value)
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_gas_station, parent, false)

        )
    }

    override fun getItemCount(): Int {
        return stations.size
    }

    /**
     * Stations without a price for the current filter are skipped, and the spread divides by the
     * count (population deviation). For example, prices 2, 3 and 4 give a mean of 3, a variance of
     * 2/3 and a deviation of about 0.816, so the band is about 2.18..3.82. An empty list gives the
     * default PriceSummary.
     */
    private fun calcPriceSummary(stations: List<GasStation>): PriceSummary {
        val prices = stations.mapNotNull { station ->
            when (filter) {
                GasStationsFilter.Premium -> station.premiumPrice
                GasStationsFilter.Diesel -> station.dieselPrice
                GasStationsFilter.Midgrade -> station.midGradePrice
                else -> station.unleadedPrice
            }
        }
        val itemCount = prices.count()
        return if (itemCount > 0) {
            val min = prices.min()
            val max = prices.max()
            val mean = prices.sum() / itemCount
            val sd = sqrt(prices.map { price ->
                (price - mean).pow(2)
            }.sum() / itemCount)
            // Range of one standard deviation around the mean price
            PriceSummary(min!!, max!!, itemCount, (mean - sd)..(mean + sd))
        } else PriceSummary()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val context: Context = itemView.context

        init {
            itemView.setOnClickListener {
                // getOrNull skips clicks whose position is NO_POSITION (-1) or beyond a list that
                // has since shrunk.
                stations.getOrNull(adapterPosition)?.let { station ->
                    listener.invoke(station, itemView.priceTextView.text.toString())
                }
            }
        }

        fun bind() {
            stations[adapterPosition].let { station ->
                itemView.nameTextView.text = station.brandName
                // Locale.US forces a dot decimal, so 3.456 shows as "$3.46". A missing price
                // leaves the text empty, and the click listener then passes "".
                itemView.priceTextView.text = station.price(filter)?.let { "$${"%.2f".format(Locale.US, it)}" }
                itemView.distanceTextView.text = station.distanceToStation?.let { getFormattedDistance(it, context) }
                itemView.timeTextView.text = TimeUtils.getRelativeTimeSpanString(context, station.date(filter))
                itemView.address1TextView.text = station.address1?.let { "$it," }
                // A "city, state" line is built only when both parts are non-empty; otherwise the
                // line is blank.
                itemView.address2TextView.text = station.let { station2 ->
                    station2.city.takeIf { !it.isNullOrEmpty() }?.let {
                        station2.state.takeIf { !it.isNullOrEmpty() }?.let {
                            "${station2.city}, ${station2.state}"
                        }
                    } ?: ""
                }
                bindPriceIndicator(station.price(filter))
            }
        }

        private fun bindPriceIndicator(price: Float?) {
            price?.let {
                val indicator = PriceIndicator.valueOf(it, priceSummary)
                itemView.priceIndicatorTextView.visibility = View.VISIBLE
                itemView.priceIndicatorTextView.setText(indicator.nameRes)
                itemView.priceIndicatorTextView.setBackgroundResource(indicator.backgroundRes)
                itemView.priceIndicatorTextView.setTextColor(
                    itemView.priceIndicatorTextView.context.resolveColorRes(indicator.nameColorRes)
                )
            } ?: run {
                // INVISIBLE rather than GONE keeps the indicator's space, so rows without a price
                // keep the same layout.
                itemView.priceIndicatorTextView.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * The unit comes from the Koin root scope on every call and only picks the label; the number
     * is not converted. "####0.0" always keeps one decimal, so 3.14159 in miles gives "3.1 mi".
     */
    private fun getFormattedDistance(distance: Double, context: Context): String {
        val distanceUnit =
            context.app.getKoin().rootScope.get<UnitConversionManager>().distanceUnit
        val distanceUnitStr = if (distanceUnit === DistanceUnit.MILES) {
            context.getString(R.string.mi)
        } else {
            context.getString(R.string.km)
        }
        return "${distanceFormat.format(distance)} $distanceUnitStr"
    }
}

/**
 * A null or unlisted filter falls back to the unleaded price.
 */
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
 * Does the same sums as the adapter's private summary, but takes the filter as a parameter; the
 * default null uses unleaded prices through price().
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
