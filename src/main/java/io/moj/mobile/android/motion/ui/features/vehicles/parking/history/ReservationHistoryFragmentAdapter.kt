/*
 * Shows a parking reservation history as a list with one header row followed by one row per
 * reservation. setReservationList fills the list, puts a null placeholder at position 0 for the
 * header, builds the header text from the reservation count, and redraws everything. The header's
 * text colour comes from the theme's colorPrimary. Tapping an item row passes that reservation to
 * the listener set through setOnClickListener.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.parking.history

import android.content.Context
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.parking.ParkingReservation
import io.moj.mobile.android.motion.data.model.parking.Pop
import io.moj.mobile.android.motion.util.ParkingUtils

/**
 * headerStringId must be a format string that accepts the reservation count as an integer
 * argument.
 */
class ReservationHistoryFragmentAdapter(private val context: Context, @StringRes private val headerStringId: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {
    companion object {
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_ITEM = 1
    }

    interface OnClickListener {
        fun onReservationClicked(reservation: ParkingReservation)
    }

    /**
     * Index 0 holds null as the header placeholder once setReservationList has run, and every
     * later index holds a real reservation, so the list size is the reservation count plus one.
     */
    private val reservationList = ArrayList<ParkingReservation?>()
    private var header: String? = null
    private val headerColor: Int
    private var onClickListener: OnClickListener? = null

    /**
     * The colour is looked up once here, so every header row shares it and a theme change needs a
     * new adapter.
     */
    init {
        val typedValue = TypedValue()
        context.theme.resolveAttribute(R.attr.colorPrimary, typedValue, true)
        headerColor = typedValue.data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_HEADER -> {
                val inflate = LayoutInflater.from(context).inflate(R.layout.view_parking_reservation_history_header, parent, false)
                HeaderViewHolder(inflate, headerColor)
            }
            else -> {
                val inflate = LayoutInflater.from(context).inflate(R.layout.view_parking_reservation_history_item, parent, false)
                ItemViewHolder(inflate)
            }
        }
    }

    /**
     * A null entry means the header row. This matches getItemViewType, because null only ever sits
     * at position 0, so the casts below line up with the holder type made in onCreateViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val reservation = reservationList[position]

        if (reservation == null) {
            (holder as HeaderViewHolder).bindData(header)
        } else {
            (holder as ItemViewHolder).apply {
                bindData(reservation)
                // The tag records the adapter position at bind time so that onClick can find the
                // reservation. notifyDataSetChanged in setReservationList makes every row rebind
                // and refresh its tag.
                clickableView.setTag(R.id.tag_index, position)
                clickableView.setOnClickListener(this@ReservationHistoryFragmentAdapter)
            }
        }
    }

    override fun getItemCount(): Int {
        return reservationList.size
    }

    /**
     * The tag is read back as the list index. A header entry or a missing listener means nothing
     * is reported.
     */
    override fun onClick(v: View) {
        onClickListener?.let {index ->
            val reservation = reservationList[v.getTag(R.id.tag_index) as Int]
            if (reservation != null) {
                index.onReservationClicked(reservation)
            }
        }
    }

    fun setOnClickListener(onClickListener: OnClickListener) {
        this.onClickListener = onClickListener
    }

    /**
     * For example, passing 3 reservations stores [null, r1, r2, r3], so the list has 4 rows. The
     * header is formatted with 3, because the size is taken from the argument and not from the
     * stored list, which now includes the placeholder.
     */
    fun setReservationList(reservationList: List<ParkingReservation>) {
        this.reservationList.clear()
        this.reservationList.addAll(reservationList)
        this.reservationList.add(0, null)
        header = context.getString(headerStringId, reservationList.size)
        notifyDataSetChanged()
    }

    /**
     * The header is chosen by position alone, which relies on the null placeholder always being
     * added at index 0.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) VIEW_TYPE_HEADER else VIEW_TYPE_ITEM
    }

    /**
     * The colour is applied once when the holder is created. bindData only changes the text.
     */
    private class HeaderViewHolder(itemView: View, textColor: Int) : RecyclerView.ViewHolder(itemView) {
        private val textView: TextView = itemView.findViewById(R.id.txt_title)

        init {
            textView.setTextColor(textColor)
        }

        internal fun bindData(text: String?) {
            textView.text = text
        }
    }

    private class ItemViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        private val startDateTextView: TextView = view.findViewById(R.id.txt_start_date)
        private val durationTextView: TextView = view.findViewById(R.id.txt_duration)
        private val nameTextView: TextView = view.findViewById(R.id.txt_name)
        private val addressTextView: TextView = view.findViewById(R.id.txt_address)
        /**
         * The whole row's click target. The adapter sets its tag and its listener on every bind.
         */
        internal val clickableView: View = view.findViewById(R.id.view_item)

        /**
         * The timestamp is in epoch milliseconds. The output shows the abbreviated weekday, the
         * date and the time, formatted for the device locale.
         */
        private fun getFormattedTimestamp(timestamp: Long): String {
            return DateUtils.formatDateTime(view.context, timestamp, DateUtils.FORMAT_ABBREV_WEEKDAY or
                    DateUtils.FORMAT_SHOW_WEEKDAY or
                    DateUtils.FORMAT_SHOW_DATE or
                    DateUtils.FORMAT_SHOW_TIME)
        }

        internal fun bindData(parkingReservation: ParkingReservation?) {
            if (parkingReservation == null) return

            startDateTextView.text = getFormattedTimestamp(parkingReservation.startTimestamp)
            durationTextView.text = ParkingUtils.getParkingDurationString(view.context, parkingReservation.startTimestamp, parkingReservation.endTimestamp)

            val parkingPop = parkingReservation.parkingPop

            if (parkingPop != null) {
                nameTextView.text = parkingPop.name
                addressTextView.text = parkingPop.address
            } else {
                nameTextView.text = null
                addressTextView.text = null
            }
        }
    }
}
