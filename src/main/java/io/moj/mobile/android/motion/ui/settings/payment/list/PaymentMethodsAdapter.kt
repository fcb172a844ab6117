/*
 * Binds a list of payment cards to rows. Each row shows the brand and last digits, an MM/YY
 * expiry, and a default label that appears only on the default card. Assigning paymentMethods
 * replaces the whole list. A row tap reports the card at that row's current position to the
 * Listener.
 */
package io.moj.mobile.android.motion.ui.settings.payment.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.payment.PaymentMethod

import java.util.Locale

/**
 * The cards, one row each: brand and last digits, expiry, and whether it is the default.
 */
class PaymentMethodsAdapter(private val listener: Listener) : RecyclerView.Adapter<PaymentMethodsAdapter.ViewHolder>() {

    interface Listener {
        fun onPaymentMethodClicked(paymentMethod: PaymentMethod)
    }

    /**
     * Each assignment redraws every row at once through notifyDataSetChanged, and there is no
     * per-row change notice, so the screen changes only when a new list is assigned.
     */
    var paymentMethods: List<PaymentMethod> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_payment_method, parent, false))

    override fun getItemCount(): Int = paymentMethods.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(paymentMethods[position])

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(R.id.txt_title)
        private val subtitle: TextView = itemView.findViewById(R.id.txt_subtitle)
        private val defaultLabel: TextView = itemView.findViewById(R.id.txt_default)

        init {
            // The position is read when the row is tapped, not when it was bound. getOrNull drops
            // a tap on a row that has no position (adapterPosition is -1) or whose position lies
            // past a list that has shrunk.
            itemView.setOnClickListener { paymentMethods.getOrNull(adapterPosition)?.let { listener.onPaymentMethodClicked(it) } }
        }

        fun bind(paymentMethod: PaymentMethod) {
            val context = itemView.context
            title.text = context.getString(R.string.payment_method_title, paymentMethod.brand ?: "", paymentMethod.last4 ?: "")
            // The year keeps only its last two digits, and both parts are zero-padded: month 3 and
            // year 2027 give 03/27. Locale.US keeps the digits Western whatever the device
            // language.
            subtitle.text = context.getString(
                R.string.payment_method_expiry,
                String.format(Locale.US, "%02d/%02d", paymentMethod.expiryMonth, paymentMethod.expiryYear % 100)
            )
            defaultLabel.visibility = if (paymentMethod.isDefault) View.VISIBLE else View.GONE
        }
    }
}
