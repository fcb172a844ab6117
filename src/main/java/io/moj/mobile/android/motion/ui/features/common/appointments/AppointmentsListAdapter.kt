/*
 * Turns a list of AppointmentListItem rows that is already prepared into RecyclerView rows. The
 * sealed subtype of each item picks a view type, the view type picks the layout and holder, and
 * binding fills that holder from the item. The adapter neither sorts nor groups anything: rows
 * appear in the order they are given. Appointment holders read the current items when a row is
 * tapped, so a tap always reaches the appointment that is at that position now.
 */
package io.moj.mobile.android.motion.ui.features.common.appointments

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.Appointment

/**
 * The rows of the appointment list: section titles, the divider between the sections, and the
 * appointments (service, shop, address, when). A tap on an appointment goes to [listener].
 */
class AppointmentsListAdapter(
    private val context: Context,
    var listener: AppointmentsListListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * What the appointment list asks of its screen: to open an appointment, to load the next page,
     * to start over.
     */
    interface AppointmentsListListener {

        fun onAppointmentClicked(appointment: Appointment)

        /** The list scrolled near its end: the next page of appointments is wanted. */
        fun onNextPage()

        /** The user pulled to refresh: the pages load again from the first. */
        fun onRefreshAppointments()
    }

    /**
     * Every new list redraws all rows with notifyDataSetChanged. No diff is made, so rows do not
     * animate.
     */
    var items: List<AppointmentListItem> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int = items.size

    /**
     * The when is exhaustive over the sealed class, so adding a subtype will not compile until it
     * gets a view type here.
     */
    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is AppointmentListItem.AppointmentItem -> VIEW_TYPE_APPOINTMENT
        is AppointmentListItem.HeaderItem -> VIEW_TYPE_HEADER
        AppointmentListItem.DividerItem -> VIEW_TYPE_DIVIDER
    }

    /**
     * Any view type other than appointment or header gets the divider layout. Its holder is
     * anonymous and has no fields, because a divider binds nothing.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        return when (viewType) {
            VIEW_TYPE_APPOINTMENT -> AppointmentViewHolder(inflater.inflate(R.layout.item_appointment, parent, false))
            VIEW_TYPE_HEADER -> HeaderViewHolder(inflater.inflate(R.layout.item_appointment_header, parent, false))
            else -> object : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_appointment_divider, parent, false)) {}
        }
    }

    /**
     * The casts depend on getItemViewType and onCreateViewHolder pairing each subtype with its
     * holder. If they fall out of step, a ClassCastException is thrown here.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is AppointmentListItem.AppointmentItem -> (holder as AppointmentViewHolder).bind(item.appointment)
            is AppointmentListItem.HeaderItem -> (holder as HeaderViewHolder).title.setText(item.titleRes)
            AppointmentListItem.DividerItem -> {
            }
        }
    }

    private class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.txt_title)
    }

    /**
     * The holder is inner so that its click handler can read the adapter's current items, listener
     * and context.
     */
    private inner class AppointmentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val service: TextView = itemView.findViewById(R.id.txt_title)
        private val shop: TextView = itemView.findViewById(R.id.txt_name)
        private val address: TextView = itemView.findViewById(R.id.txt_address)
        private val date: TextView = itemView.findViewById(R.id.date)

        /**
         * While a row is being removed, adapterPosition can be NO_POSITION (-1). getOrNull turns
         * that into null, and a tap on a row that is not an appointment is also ignored.
         */
        init {
            itemView.setOnClickListener {
                (items.getOrNull(adapterPosition) as? AppointmentListItem.AppointmentItem)?.let { listener.onAppointmentClicked(it.appointment) }
            }
        }

        fun bind(appointment: Appointment) {
            service.text = appointment.service
            shop.text = appointment.shopName
            address.text = appointment.shopAddress
            // The date, the abbreviated weekday and the time are formatted in the device's locale
            // and time zone.
            date.text = DateUtils.formatDateTime(
                context, appointment.startTime,
                DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_ABBREV_WEEKDAY or DateUtils.FORMAT_SHOW_TIME
            )
        }
    }

    companion object {
        /**
         * These values only need to be distinct, because they key view recycling and the choice of
         * holder.
         */
        private const val VIEW_TYPE_APPOINTMENT = 0
        private const val VIEW_TYPE_HEADER = 1
        private const val VIEW_TYPE_DIVIDER = 2
    }
}
