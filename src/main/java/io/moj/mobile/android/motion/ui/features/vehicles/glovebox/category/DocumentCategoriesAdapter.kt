/*
 * Shows a fixed list of document categories as rows with a title and icon, and reports row clicks
 * to a Listener. Each ViewHolder sets its click handler once, when it is created. At click time it
 * looks up the category from the holder's current adapter position, so it does not keep a
 * reference captured during binding.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.moj.mobile.android.motion.R

class DocumentCategoriesAdapter(
    val items: List<DocumentCategory>,
    private val listener: Listener
) : RecyclerView.Adapter<DocumentCategoriesAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_glovebox_landing_menu, parent, false)
        )
    }

    override fun getItemCount(): Int = items.size

    /**
     * Ignores the position argument; bind() reads the holder's own adapterPosition instead.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind()

    /**
     * Interface used to notify when a menu item has been clicked.
     */
    interface Listener {

        /**
         * Notifies when the given [category] is clicked.
         */
        fun onMenuItemClick(category: DocumentCategory)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.setOnClickListener {
                listener.onMenuItemClick(items[this.adapterPosition])
            }
        }

        fun bind() {
            val category = items[this.adapterPosition]
            // The title is resolved against the row's context, so category text can come from
            // string resources.
            itemView.findViewById<TextView>(R.id.title)
                .text = category.title(itemView.context)
            itemView.findViewById<ImageView>(R.id.icon)
                .setImageResource(category.getIconRes())
        }
    }
}
