/*
 * Renders the timeline's day headers as one delegate among several. The header's layout id also
 * serves as its view type. isForViewType claims only DateItemModel items, and binding copies the
 * model's formattedDate into the header text.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.timeline.adapterdelegate

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.features.vehicles.timeline.TimelineListItemModel
import io.moj.mobile.android.motion.ui.shared.adapterDelegate.AdapterDelegate
import io.moj.mobile.android.motion.ui.shared.adapterDelegate.ItemModel

/**
 * Renders the `DateItemModel` header that starts each day of the timeline.
 */
class DateAdapter(context: Context) : AdapterDelegate(context) {

    override fun getViewType(): Int = R.layout.item_timeline_date

    override fun isForViewType(item: ItemModel, position: Int): Boolean =
        item is TimelineListItemModel.DateItemModel

    /**
     * viewType reads getViewType, so the inflated layout is item_timeline_date.
     */
    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
        DateViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    /**
     * Both casts rely on isForViewType having matched this item as a DateItemModel.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, item: ItemModel, position: Int) {
        (viewHolder as DateViewHolder).dateTextView.text = (item as TimelineListItemModel).formattedDate
    }

    class DateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dateTextView: TextView = itemView.findViewById(R.id.txt_timeline_date)
    }
}
