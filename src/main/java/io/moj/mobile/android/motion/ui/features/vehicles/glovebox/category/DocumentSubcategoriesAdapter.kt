package io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.moj.mobile.android.motion.R

/**
 * The subcategories a new document can be filed under, one row each.
 */
class DocumentSubcategoriesAdapter(
    private val items: List<DocumentCategory>,
    private val listener: Listener
) : RecyclerView.Adapter<DocumentSubcategoriesAdapter.ViewHolder>() {

    interface Listener {

        /** The user picked [item]. */
        fun onMenuItemClick(item: DocumentCategory)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_glovebox_landing_menu, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(items[position])

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            // The row is looked up when the click happens, so a recycled holder reports the row it
            // shows.
            itemView.setOnClickListener { listener.onMenuItemClick(items[adapterPosition]) }
        }

        fun bind(category: DocumentCategory) {
            itemView.findViewById<TextView>(R.id.title).text = category.title(itemView.context)
            itemView.findViewById<ImageView>(R.id.icon).setImageResource(category.getIconRes())
        }
    }
}
