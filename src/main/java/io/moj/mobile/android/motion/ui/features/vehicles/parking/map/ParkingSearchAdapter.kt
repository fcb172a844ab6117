/*
 * Shows each car park as a row with its name and address. Assigning parkingPops redraws the whole
 * list at once. Each holder sets its click listener once and, on every click, looks up the car
 * park at its current position, so a recycled row reports the item it shows now.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.parking.map

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.parking.ParkingPop

/**
 * The car parks found, nearest first, one row each; a tap goes to [listener].
 */
class ParkingSearchAdapter(private val listener: Listener) : RecyclerView.Adapter<ParkingSearchAdapter.ViewHolder>() {

    interface Listener {
        fun onParkingClicked(parkingPop: ParkingPop)
    }

    /**
     * Each assignment calls notifyDataSetChanged, so callers replace the whole list rather than
     * changing it in place.
     */
    var parkingPops: List<ParkingPop> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_parking_pop, parent, false))

    override fun getItemCount(): Int = parkingPops.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val pop = parkingPops[position]
        holder.name.text = pop.name
        holder.address.text = pop.address
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.txt_name)
        val address: TextView = itemView.findViewById(R.id.txt_address)

        init {
            // getOrNull turns a position of -1, or one past a list that just shrank, into no call.
            itemView.setOnClickListener { parkingPops.getOrNull(adapterPosition)?.let { listener.onParkingClicked(it) } }
        }
    }
}
