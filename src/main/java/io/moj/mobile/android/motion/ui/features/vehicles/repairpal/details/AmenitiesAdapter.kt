/*
 * Shows a fixed list of labels, one item_amenity row per string, with the text in txt_title. The
 * list is given at construction and never replaced, so there is no refresh path.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.repairpal.details

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.moj.mobile.android.motion.R

/**
 * What a place offers (a repair shop, a car park), one short label each, e.g. "Wi-Fi".
 */
class AmenitiesAdapter(private val amenities: List<String>) : RecyclerView.Adapter<AmenitiesAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_amenity, parent, false))

    override fun getItemCount(): Int = amenities.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position always comes from the adapter, within 0 until amenities.size.
        holder.name.text = amenities[position]
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.txt_title)
    }
}
