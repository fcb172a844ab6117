package io.moj.mobile.android.motion.ui.shared

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView

/**
 * Wraps a list adapter and adds a loading footer row under its rows while [isFooterVisible] (the
 * next page is being fetched). Changes of the wrapped adapter are passed on as a full refresh.
 */
open class RecyclerViewHeaderFooterAdapter<T : RecyclerView.Adapter<*>>(val wrappedAdapter: T) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var isFooterVisible: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                notifyDataSetChanged()
            }
        }

    init {
        wrappedAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = notifyDataSetChanged()
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = notifyDataSetChanged()
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = notifyDataSetChanged()
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = notifyDataSetChanged()
            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = notifyDataSetChanged()
        })
    }

    @Suppress("UNCHECKED_CAST")
    private val wrapped: RecyclerView.Adapter<RecyclerView.ViewHolder>
        get() = wrappedAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>

    override fun getItemCount(): Int = wrappedAdapter.itemCount + if (isFooterVisible) 1 else 0

    override fun getItemViewType(position: Int): Int =
        if (isFooterPosition(position)) VIEW_TYPE_FOOTER else wrappedAdapter.getItemViewType(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == VIEW_TYPE_FOOTER) {
            val container = FrameLayout(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                addView(ProgressBar(parent.context), FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            }
            return FooterViewHolder(container)
        }
        return wrapped.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is FooterViewHolder) {
            wrapped.onBindViewHolder(holder, position)
        }
    }

    private fun isFooterPosition(position: Int) = isFooterVisible && position == wrappedAdapter.itemCount

    private class FooterViewHolder(view: FrameLayout) : RecyclerView.ViewHolder(view)

    companion object {
        private const val VIEW_TYPE_FOOTER = Int.MIN_VALUE + 1
    }
}
