/*
 * Renders service item presentations as item_service rows, each with one text view showing the
 * service name. Assigning list replaces the contents of the adapter's own backing list and then
 * redraws every row.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.serviceschedule.details

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.moj.mobile.android.motion.R

class ServiceScheduleDetailListAdapter : RecyclerView.Adapter<ServiceScheduleDetailListAdapter.ViewHolder>() {

    var list: List<ServiceItemPresentation> = mutableListOf()
        set(value) {
            // The backing field is always the mutable list created with the adapter; the assigned
            // items are copied into it, so later changes to the caller's list do not show.
            val items = field as MutableList<ServiceItemPresentation>
            items.clear()
            items.addAll(value)
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_service, parent, false)
        )
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(list[position])
    }

    inner class ViewHolder(root: View) : RecyclerView.ViewHolder(root) {

        private val serviceName: TextView = itemView.findViewById(R.id.service_name)

        fun bind(item: ServiceItemPresentation) {
            serviceName.text = item.getServiceName()
        }

    }
}
