/*
 * Renders the paging footer as one delegate among several. It claims only PageLoadingItemModel
 * items and inflates item_timeline_page_loading, whose layout id is also its view type.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.timeline.adapterdelegate

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.features.vehicles.timeline.TimelineListItemModel
import io.moj.mobile.android.motion.ui.shared.adapterDelegate.AdapterDelegate
import io.moj.mobile.android.motion.ui.shared.adapterDelegate.ItemModel

/**
 * Renders the `PageLoadingItemModel` footer: a spinner shown while the next page loads.
 */
class PageLoadingAdapter(context: Context) : AdapterDelegate(context) {

    override fun getViewType(): Int = R.layout.item_timeline_page_loading

    override fun isForViewType(item: ItemModel, position: Int): Boolean =
        item is TimelineListItemModel.PageLoadingItemModel

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
        LoadingViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    /**
     * There is nothing to bind, since the footer carries no data; every footer row looks the same.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, item: ItemModel, position: Int) {
    }

    /**
     * A bare holder, because the footer row needs no view references.
     */
    class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
