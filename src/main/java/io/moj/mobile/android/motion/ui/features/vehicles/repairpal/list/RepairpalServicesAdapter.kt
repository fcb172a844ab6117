/*
 * Binds repair shops into rows and turns a row tap into a Listener call. The list is swapped whole
 * through `services`. Distance is shown only when both the vehicle origin and the shop location
 * are known; it is converted from meters into the chosen unit.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.repairpal.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.model.LatLng

import io.moj.java.sdk.model.enums.DistanceUnit
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.repairpal.ServiceDescription
import io.moj.mobile.android.motion.data.model.repairpal.toLatLng
import io.moj.mobile.android.motion.util.ContentUtils
import io.moj.mobile.android.motion.util.LocationUtils

import java.util.Locale

/**
 * The shops, one row each: name, address, rating and, when the vehicle's place is known, how far
 * away the shop is in [distanceUnit]. A tap goes to [listener].
 */
class RepairpalServicesAdapter(
    private val origin: LatLng?,
    private val distanceUnit: DistanceUnit,
    private val listener: Listener
) : RecyclerView.Adapter<RepairpalServicesAdapter.ViewHolder>() {

    interface Listener {
        fun onServiceClicked(service: ServiceDescription)
    }

    /**
     * Every assignment redraws all rows. Callers replace the list rather than editing it.
     */
    var services: List<ServiceDescription> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_repairpal_service, parent, false))

    override fun getItemCount(): Int = services.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(services[position])

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val name: TextView = itemView.findViewById(R.id.txt_title)
        private val address: TextView = itemView.findViewById(R.id.txt_address)
        private val rating: TextView = itemView.findViewById(R.id.txt_rating)
        private val distance: TextView = itemView.findViewById(R.id.txt_distance)

        init {
            // The tap looks up the row's current position at click time. getOrNull makes a
            // position of -1 (no position) or an index past the end do nothing.
            itemView.setOnClickListener { services.getOrNull(adapterPosition)?.let { listener.onServiceClicked(it) } }
        }

        fun bind(service: ServiceDescription) {
            val context = itemView.context
            name.text = service.name
            address.text = service.displayAddress
            rating.text = service.rating?.let { context.getString(R.string.repairpal_rating, it) }
            // When there is no rating, the view is hidden rather than left empty.
            rating.visibility = if (service.rating != null) View.VISIBLE else View.GONE
            val shop = service.location
            // Without an origin or a shop location, distance is hidden, so a recycled row never
            // keeps an old value.
            if (origin != null && shop != null) {
                // The straight-line distance in meters is converted from METERS into distanceUnit.
                val meters = LocationUtils.distanceBetween(shop.toLatLng(), origin).toFloat()
                val value = DistanceUnit.METERS.convertTo(distanceUnit).convert(meters)
                // The value is formatted to one decimal in the device locale, so 2.36 shows as 2.4
                // (or 2,4). It is then joined with the unit's label.
                distance.text = context.getString(
                    R.string.car_status_info_odometer_value_format,
                    String.format(Locale.getDefault(), "%.1f", value),
                    context.getString(ContentUtils.getLabel(distanceUnit))
                )
                distance.visibility = View.VISIBLE
            } else {
                distance.visibility = View.GONE
            }
        }
    }
}
