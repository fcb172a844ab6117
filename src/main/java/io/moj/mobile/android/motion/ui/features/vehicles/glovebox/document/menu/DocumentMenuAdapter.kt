package io.moj.mobile.android.motion.ui.features.vehicles.glovebox.document.menu

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * The rows of a document screen ([items]); the display and edit adapters differ in how a row
 * looks. A holder reads its row from [items] by its adapter position when bound.
 */
abstract class DocumentMenuAdapter : RecyclerView.Adapter<DocumentMenuAdapter.ViewHolder>() {

    /** Setting the rows redraws them all. */
    var items: List<DocumentMenuItem> = mutableListOf()
        set(value) {
            field = value.toMutableList()
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind()

    /**
     * Replaces the row of the same type with [item]; with [notify] the row is redrawn, without it
     * the new value shows at the row's next bind. An item of a type not in the rows is ignored.
     */
    fun updateItem(item: DocumentMenuItem, notify: Boolean = true) {
        val rows = items as MutableList<DocumentMenuItem>
        val index = rows.indexOfFirst { it.type == item.type }
        if (index < 0) return
        rows[index] = item
        if (notify) notifyItemChanged(index)
    }

    abstract class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val context: Context
            get() = itemView.context

        abstract fun bind()
    }
}
