/*
 * Lists a schedule's intervals in a RecyclerView and passes taps on them to the listener. The host
 * sets serviceIntervals, which rebinds all rows. Each holder sets its click handler once, when it
 * is created, and looks up its interval only at tap time. The row title comes from
 * ServiceScheduleDetailPresentation's service condition.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.serviceschedule.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.ServiceInterval
import io.moj.mobile.android.motion.ui.features.vehicles.serviceschedule.details.ServiceScheduleDetailPresentation

/**
 * The service intervals of a schedule, one row each: the distance it is due at and how many
 * services it holds. A tap goes to [listener].
 */
class ServiceScheduleListAdapter(private val listener: Listener) :
    RecyclerView.Adapter<ServiceScheduleListAdapter.ViewHolder>() {

    interface Listener {
        fun onItemClicked(item: ServiceInterval)
    }

    /** Setting the intervals redraws every row. */
    var serviceIntervals: List<ServiceInterval> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_service_interval, parent, false))

    override fun getItemCount(): Int = serviceIntervals.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(serviceIntervals[position])

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(R.id.txt_title)
        private val subtitle: TextView = itemView.findViewById(R.id.txt_subtitle)

        init {
            // The interval is looked up in the list as it is at tap time. A tap while the position
            // is NO_POSITION (-1) or past the end gets null from getOrNull, so nothing is
            // reported.
            itemView.setOnClickListener { serviceIntervals.getOrNull(adapterPosition)?.let { listener.onItemClicked(it) } }
        }

        fun bind(interval: ServiceInterval) {
            title.text = ServiceScheduleDetailPresentation(itemView.context, interval).getServiceCondition()
            // Null service items count as zero. The count both picks the plural form and fills the
            // number; for example, 3 selects the form for 3 and prints 3.
            val count = interval.serviceItems?.size ?: 0
            subtitle.text = itemView.resources.getQuantityString(R.plurals.service_schedule_services_count, count, count)
        }
    }
}
