/*
 * Rows come from the Item enum in declaration order, so adding a constant adds a row. Binding sets
 * the row's title and a tap handler that picks the ClickListener method for that item.
 */
package io.moj.mobile.android.motion.ui.settings.helpAndFeedback

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.R

/**
 * The rows of the help and feedback screen: send feedback, and contact customer care. A tap goes
 * to the click listener.
 */
class HelpAndFeedbackAdapter(private val listener: ClickListener) :
    RecyclerView.Adapter<HelpAndFeedbackAdapter.ViewHolder>() {

    enum class Item(@StringRes val titleResId: Int) {
        FEEDBACK(R.string.help_and_feedback_feedback),
        CONTACT_CARE(R.string.help_and_feedback_contact_care)
    }

    /**
     * Fixed when the adapter is made; the row count never changes.
     */
    private val items = Item.values()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_help_feedback, parent, false))
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val title: TextView = itemView.findViewById(R.id.txt_title)

        fun bind(item: Item) {
            title.setText(item.titleResId)
            // Views are reused, so each bind replaces the handler left by the item the view showed
            // before.
            itemView.setOnClickListener {
                // A new Item needs a branch here, or tapping its row calls nothing.
                when (item) {
                    Item.FEEDBACK -> listener.onFeedbackClick()
                    Item.CONTACT_CARE -> listener.onContactCareClick()
                }
            }
        }
    }

    interface ClickListener {
        fun onFeedbackClick()
        fun onContactCareClick()
    }
}
