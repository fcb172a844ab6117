package io.moj.mobile.android.motion.ui.shared

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Asks for the next page ([onNextPage]) when a list scrolls near its end, one page at a time, and
 * shows the adapter's loading footer until the page is reported with [onPageComplete] or
 * [onPagingFailure]. A pull on the refresh layout starts over with [onRefresh].
 */
abstract class PagingScrollListener : RecyclerView.OnScrollListener() {

    private var adapter: RecyclerViewHeaderFooterAdapter<*>? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    /** True from a page request until its result is reported. */
    var isLoading = false
        private set

    /** False once the server has said there are no more pages. */
    var hasMore = true
        private set

    fun bind(recycler: RecyclerView, adapter: RecyclerViewHeaderFooterAdapter<*>, swipeRefreshLayout: SwipeRefreshLayout?) {
        this.adapter = adapter
        this.swipeRefreshLayout = swipeRefreshLayout
        recycler.addOnScrollListener(this)
        swipeRefreshLayout?.setOnRefreshListener { onRefresh() }
    }

    abstract fun onNextPage()

    /** Starts paging over from the first page. */
    open fun onRefresh() {
        if (isLoading) return
        hasMore = true
        requestNextPage()
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (isLoading || !hasMore) return
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val itemCount = layoutManager.itemCount
        if (itemCount == 0 || layoutManager.findLastVisibleItemPosition() >= itemCount - VISIBLE_THRESHOLD) {
            requestNextPage()
        }
    }

    fun onPageComplete(hasMore: Boolean) {
        this.hasMore = hasMore
        pageEnded()
    }

    fun onPagingFailure() {
        pageEnded()
    }

    private fun requestNextPage() {
        isLoading = true
        adapter?.isFooterVisible = true
        onNextPage()
    }

    private fun pageEnded() {
        isLoading = false
        adapter?.isFooterVisible = false
        swipeRefreshLayout?.isRefreshing = false
    }

    companion object {
        /** The next page is asked for when the last visible row is this close to the end. */
        private const val VISIBLE_THRESHOLD = 3
    }
}
