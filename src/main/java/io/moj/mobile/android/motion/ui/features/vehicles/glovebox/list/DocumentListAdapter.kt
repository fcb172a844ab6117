/*
 * Lists the documents of one category with three kinds of row: a placeholder when there are no
 * documents, a tappable row, and a row with a checkbox for multi-selection. The view type is the
 * row's layout resource, so onCreateViewHolder inflates it directly and then picks the matching
 * holder. The item list and select mode both live in the adapter, and a change to either rebinds
 * every row. Taps, long presses and selection counts go out through Listener, and checkbox changes
 * rewrite each item's selection flag in the backing list.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.glovebox.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category.DocumentCategory
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category.getDescriptionRes
import io.moj.mobile.android.motion.ui.features.vehicles.glovebox.category.getIconRes
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.properties.Delegates

class DocumentListAdapter(
    val parentCategory: DocumentCategory,
    isSelectMode: Boolean,
    private val listener: Listener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Created on first use with the default locale at that moment, and shared by every holder for
     * the added date.
     */
    private val dateFormat by lazy { SimpleDateFormat("d MMM yyyy", Locale.getDefault()) }

    /**
     * The observer runs on every assignment, even of the same value, so each set refreshes the
     * whole list and swaps rows between plain and select holders.
     */
    var isSelectMode by Delegates.observable(isSelectMode) { _, _, _ ->
        notifyDataSetChanged()
    }

    private val _items = mutableListOf<DocumentListItem>()
    /**
     * Reads return the backing list itself. A write copies the new items into it, so later changes
     * to the passed list do not reach the adapter.
     */
    var items: List<DocumentListItem>
        get() = _items
        set(value) {
            _items.clear()
            _items.addAll(value)
            notifyDataSetChanged()
        }

    /**
     * An empty list gives a single placeholder row at position 0, which matches getItemCount's
     * count of 1.
     */
    override fun getItemViewType(position: Int) = when {
        items.isEmpty() -> ITEM_TYPE_NO_DOCUMENTS
        isSelectMode -> ITEM_TYPE_DOCUMENT_SELECT
        else -> ITEM_TYPE_DOCUMENT
    }

    override fun getItemCount() = if (items.isNotEmpty()) items.size else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return LayoutInflater.from(parent.context)
            .inflate(viewType, parent, false)
            .let {
                when (viewType) {
                    ITEM_TYPE_NO_DOCUMENTS -> NoDocumentsViewHolder(it)
                    ITEM_TYPE_DOCUMENT -> DocumentViewHolder(it)
                    ITEM_TYPE_DOCUMENT_SELECT -> DocumentSelectViewHolder(it)
                    else -> throw IllegalStateException("Invalid view type")
                }
            }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is NoDocumentsViewHolder -> holder.display()
            is DocumentViewHolder -> holder.bind()
            is DocumentSelectViewHolder -> holder.bind()
            else -> throw IllegalStateException("Invalid view type")
        }
    }

    interface Listener {
        fun onDocumentClicked(item: DocumentListItem)

        fun onDocumentLongPress()

        /**
         * Receives the number of items flagged selected after each checkbox change.
         */
        fun onDocumentsSelectionChanged(documentsSelected: Int)
    }

    private inner class NoDocumentsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val logo: ImageView = itemView.findViewById(R.id.logo)
        private val description: TextView = itemView.findViewById(R.id.description)

        fun display() {
            // The placeholder content comes only from the category, not from any item.
            logo.setImageResource(parentCategory.getIconRes())
            description.setText(parentCategory.getDescriptionRes())
        }
    }

    inner class DocumentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val icon: ImageView = itemView.findViewById(R.id.icon)
        private val title: TextView = itemView.findViewById(R.id.title)
        private val subtitleTextView: TextView = itemView.findViewById(R.id.txt_subtitle)
        private val date: TextView = itemView.findViewById(R.id.date)

        init {
            itemView.setOnClickListener {
                // Taps are dropped as soon as select mode is on, even before rows are rebound.
                // getOrNull ignores NO_POSITION (-1) and stale positions.
                if (!isSelectMode)
                    items.getOrNull(adapterPosition)?.let { listener.onDocumentClicked(it) }
            }
            itemView.setOnLongClickListener {
                // Returning true consumes the long press so no click follows it. With no items the
                // long press is left unhandled.
                if (items.isNotEmpty()) {
                    listener.onDocumentLongPress()
                    true
                } else {
                    false
                }
            }
        }

        fun bind() {
            val item = items[adapterPosition]
            icon.setImageResource(item.icon(parentCategory))

            // INVISIBLE rather than GONE keeps each field's space, so rows keep the same shape
            // whether or not a value shows.
            title.visibility = if (item.documentNameVisibility) View.VISIBLE else View.INVISIBLE
            title.text = if (item.documentNameVisibility) item.documentName else null

            val subtitle = item.getSubtitle(itemView.context)
            subtitleTextView.visibility = if (subtitle != null) View.VISIBLE else View.INVISIBLE
            subtitleTextView.text = subtitle

            date.visibility = if (item.dateVisibility) View.VISIBLE else View.INVISIBLE
            date.text = if (item.dateVisibility) item.formattedAddedDate(itemView.context, dateFormat) else null
        }
    }

    inner class DocumentSelectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val selector: CheckBox = itemView.findViewById(R.id.selector)
        private val title: TextView = itemView.findViewById(R.id.title)
        private val subtitleTextView: TextView = itemView.findViewById(R.id.txt_subtitle)
        private val date: TextView = itemView.findViewById(R.id.date)

        init {
            // The checkbox ignores its own touches. The whole row toggles it, and only in select
            // mode.
            selector.isClickable = false
            itemView.setOnClickListener {
                if (isSelectMode)
                    selector.isChecked = !selector.isChecked
            }
            selector.setOnCheckedChangeListener { _, isChecked ->
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnCheckedChangeListener
                _items[adapterPosition] = items[adapterPosition].copy(isSelected = isChecked)
                listener.onDocumentsSelectionChanged(items.count { it.isSelected })
            }
        }

        fun bind() {
            val item = items[adapterPosition]
            selector.isChecked = item.isSelected

            title.visibility = if (item.documentNameVisibility) View.VISIBLE else View.INVISIBLE
            title.text = if (item.documentNameVisibility) item.documentName else null

            val subtitle = item.getSubtitle(itemView.context)
            subtitleTextView.visibility = if (subtitle != null) View.VISIBLE else View.INVISIBLE
            subtitleTextView.text = subtitle

            date.visibility = if (item.dateVisibility) View.VISIBLE else View.INVISIBLE
            date.text = if (item.dateVisibility) item.formattedAddedDate(itemView.context, dateFormat) else null
        }
    }

    companion object {
        private val ITEM_TYPE_NO_DOCUMENTS = R.layout.item_document_placeholder
        private val ITEM_TYPE_DOCUMENT = R.layout.item_document
        private val ITEM_TYPE_DOCUMENT_SELECT = R.layout.item_document_selectable
    }
}
