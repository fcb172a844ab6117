package io.moj.mobile.android.motion.ui.features.vehicles.timeline

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Asks for the next page of the timeline ([onNextPage]) when the list scrolls near its end, one
 * page at a time, and shows the adapter's loading footer while the page loads. No page is asked
 * for while the refresh layout is refreshing (the first page is on its way then). The host reports
 * the end of each page with [onPageComplete] or [onPagingFailure].
 */
abstract class PagingFooterScrollListener : RecyclerView.OnScrollListener() {

    private var adapter: TimelinePagerAdapter? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    /** True from a page request until its result is reported. */
    var isLoading = false
        private set

    /** False once a page has said there are no more. */
    var hasMore = true
        private set

    fun bind(recycler: RecyclerView, adapter: TimelinePagerAdapter, swipeRefreshLayout: SwipeRefreshLayout?) {
        this.adapter = adapter
        this.swipeRefreshLayout = swipeRefreshLayout
        recycler.addOnScrollListener(this)
    }

    abstract fun onNextPage()

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (isLoading || !hasMore || swipeRefreshLayout?.isRefreshing == true) return
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val itemCount = layoutManager.itemCount
        if (itemCount > 0 && layoutManager.findLastVisibleItemPosition() >= itemCount - VISIBLE_THRESHOLD) {
            isLoading = true
            adapter?.showFooter()
            onNextPage()
        }
    }

    /** A page arrived; hasMore false stops paging and removes the footer for good. */
    fun onPageComplete(hasMore: Boolean) {
        this.hasMore = hasMore
        isLoading = false
        if (hasMore) adapter?.showFooter() else adapter?.hideFooter()
    }

    /** The page failed; the footer goes away and the next scroll asks again. */
    fun onPagingFailure() {
        isLoading = false
        adapter?.hideFooter()
    }

    companion object {
        /** The next page is asked for when the last visible row is this close to the end. */
        private const val VISIBLE_THRESHOLD = 3
    }
}
