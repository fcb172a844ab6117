package io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.info

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.AssetColor

/**
 * The rows of the roadside "additional info" step: the mobile number to reach, and the car's make,
 * model, year and colour. A tap on a row goes to the listener with the row and its position, so the
 * screen can edit the value and refresh that row.
 */
class AdditionalInfoAdapter(
    private val items: List<Item>,
    private val listener: ClickListener
) : RecyclerView.Adapter<AdditionalInfoAdapter.ViewHolder>() {

    interface ClickListener {
        fun onPhoneItemClicked(item: Item.ContentItem, position: Int)
        fun onMakeItemClicked(item: Item.ContentItem, position: Int)
        fun onModelItemClicked(item: Item.ContentItem, position: Int)
        fun onYearItemClicked(item: Item.ContentItem, position: Int)
        fun onColorItemClicked(item: Item.ContentItem, position: Int)
    }

    sealed class Item {
        /**
         * A value row; [value] is what is shown under the title (for the colour, its key).
         */
        class ContentItem(val kind: Kind, @StringRes val titleResId: Int, var value: String?) : Item()
    }

    enum class Kind {
        PHONE,
        MAKE,
        MODEL,
        YEAR,
        COLOR
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_additional_info, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position] as Item.ContentItem)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(R.id.txt_title)
        private val value: TextView = itemView.findViewById(R.id.txt_subtitle)

        fun bind(item: Item.ContentItem) {
            title.setText(item.titleResId)
            value.text = when {
                item.value.isNullOrEmpty() -> itemView.context.getString(R.string.roadside_additional_info_not_set)
                item.kind == Kind.COLOR -> itemView.context.getString(AssetColor.fromString(item.value).stringResId)
                else -> item.value
            }
            itemView.setOnClickListener {
                val position = adapterPosition
                when (item.kind) {
                    Kind.PHONE -> listener.onPhoneItemClicked(item, position)
                    Kind.MAKE -> listener.onMakeItemClicked(item, position)
                    Kind.MODEL -> listener.onModelItemClicked(item, position)
                    Kind.YEAR -> listener.onYearItemClicked(item, position)
                    Kind.COLOR -> listener.onColorItemClicked(item, position)
                }
            }
        }
    }
}
