package io.moj.mobile.android.motion.ui.shared.adapterDelegate

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A list adapter whose rows are drawn by the [AdapterDelegate]s added to it: each [items] entry is
 * shown by the first delegate that claims it.
 */
open class RecyclerDelegationAdapter(protected val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Turns data into the rows of this adapter.
     */
    interface Transform<T> {
        fun transform(items: List<T>): List<ItemModel>
    }

    private val delegates = ArrayList<AdapterDelegate>()

    val items: MutableList<ItemModel> = ArrayList()

    fun addDelegate(delegate: AdapterDelegate) {
        delegates.add(delegate)
    }

    /** Replaces every row and redraws the list. */
    fun setItems(newItems: List<ItemModel>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = delegateFor(position).viewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val delegate = delegates.firstOrNull { it.viewType == viewType }
            ?: throw IllegalStateException("No delegate for view type $viewType")
        return delegate.onCreateViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        delegateFor(position).onBindViewHolder(holder, items[position], position)
    }

    private fun delegateFor(position: Int): AdapterDelegate {
        val item = items[position]
        return delegates.firstOrNull { it.isForViewType(item, position) }
            ?: throw IllegalStateException("No delegate for ${item.javaClass.simpleName} at $position")
    }
}
