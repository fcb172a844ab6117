/*
 * Shows gas stations as summary cards in a RecyclerView, kept deduplicated and sorted nearest
 * first. Callers feed stations through setGasStations, which merges them into the held list and
 * records the fuel filter whose price each card shows. clearGasStations empties the list. Binding
 * fills each card's name, price, brand and address, plus a distance converted from miles into the
 * user's preferred unit. A tap on a card looks up the station at that position and passes it, with
 * the card's displayed texts, to the click listener.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.gasStations.map

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.moj.java.sdk.model.enums.DistanceUnit
import io.moj.java.sdk.model.values.Distance
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.opis.GasStation
import io.moj.mobile.android.motion.data.util.UnitConversionManager
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.list.GasStationsFilter
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.list.price
import io.moj.mobile.android.motion.ui.shared.addressPicker.HistoryGasStation
import io.moj.mobile.android.motion.util.ContentUtils
import io.moj.mobile.android.motion.util.extension.app

import org.koin.android.ext.android.getKoin

import java.util.Locale

class GasStationBottomSheetAdapter(context: Context, private val clickListener: GasStationBottomClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Held across calls: new stations are appended, never replaced, until clearGasStations runs.
     */
    private val gasStations = arrayListOf<GasStation>()

    /**
     * Fuel type whose price is shown; it is read on every bind, so a change appears only after the
     * next notify.
     */
    var filter: GasStationsFilter = GasStationsFilter.Unleaded

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val data = LayoutInflater.from(parent.context).inflate(R.layout.view_gas_station_summary,
                parent, false)
        return GasStationItemViewHolder(data)
    }

    override fun getItemCount(): Int {
        return gasStations.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as GasStationItemViewHolder
        viewHolder.bindView(gasStations[position])
    }

    fun setSelectedGasStation(gasStation: GasStation) {
        notifyDataSetChanged()
    }

    fun clearGasStations() {
        this.gasStations.clear()
        notifyDataSetChanged()
    }

    fun setGasStations(gasStations: List<GasStation>, filter: GasStationsFilter) {
        // Duplicates are skipped by equality, so feeding the same station twice leaves one card;
        // the check scans the whole held list for each input.
        gasStations.forEach { if (this.gasStations.contains(it).not()) this.gasStations.add(it) }
        this.filter = filter
        // Stations with a null distance sort ahead of all others, because Kotlin's sortBy treats
        // null as the smallest key.
        if (this.gasStations.size > 1) this.gasStations.sortBy { it.distanceToStation }
        notifyDataSetChanged()
    }

    /**
     * Sorts a copy by distance before indexing; the held list is already kept in that order, so
     * position n gives the station the card at n shows. Out-of-range positions, including -1,
     * return null.
     */
    fun getItem(selectedPosition: Int): GasStation? {
        return if (selectedPosition >= 0 && gasStations.size > selectedPosition) {
            gasStations.sortedBy { it.distanceToStation }[selectedPosition]
        } else null
    }

    inner class GasStationItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener {
        private val stationNameTextView: TextView = itemView.findViewById(R.id.txt_name)
        private val priceTextView: TextView = itemView.findViewById(R.id.txt_price)
        private val gasTypeTextView: TextView = itemView.findViewById(R.id.txt_gas_type)
        private val addressTextView: TextView = itemView.findViewById(R.id.txt_address)
        private val distanceTextView: TextView = itemView.findViewById(R.id.txt_distance)

        override fun onClick(p0: View?) {
            // adapterPosition is -1 while the item is being removed or is not yet laid out;
            // getItem then yields null and no click is reported.
            getItem(adapterPosition)?.let {
                clickListener.onGasStationCardClicked(HistoryGasStation(it,
                        stationNameTextView.text.toString(),
                        addressTextView.text.toString(),
                        priceTextView.text.toString()))
            }
        }

        internal fun bindView(gasStation: GasStation) {
            itemView.setOnClickListener(this)
            val context = stationNameTextView.context
            this.stationNameTextView.text = gasStation.stationName
            // Locale.US forces a dot separator and two decimals, so 3.456 becomes "$3.46"; a null
            // price leaves the view empty.
            this.priceTextView.text = gasStation.price(filter)?.let { "\$" + String.format(Locale.US, "%.2f", it) }
            this.gasTypeTextView.text = gasStation.brandName
            this.addressTextView.text = gasStation.address1

            // The station distance is taken as miles for both the base value and the shown value,
            // so the conversion manager can rescale it into the user's unit.
            val distance = Distance()
            distance.baseDistanceUnit = DistanceUnit.MILES
            distance.distanceUnit = DistanceUnit.MILES
            distance.value = gasStation.distanceToStation?.toFloat()
            distance.baseValue = gasStation.distanceToStation?.toFloat()
            val convertedDistance = context.app.getKoin().get<UnitConversionManager>().convert(distance)
            val preferredDistanceUnit = (context.applicationContext as App).getKoin().get<UnitConversionManager>().distanceUnit
            val convertedDistanceValue = ContentUtils.roundForSignificance(convertedDistance, 2)

            // The format string receives the rounded value and the label of the preferred unit,
            // which comes from the same conversion manager that produced the value.
            this.distanceTextView.text = context.getString(R.string.gas_stations_distance_format,
                    convertedDistanceValue, context.getString(ContentUtils.getLabel(preferredDistanceUnit)))
        }
    }
}
