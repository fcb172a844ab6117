/*
 * Shows a sectioned list of appointments in the recycler found under root, with a paging adapter
 * and a paging scroll listener tied to the swipe-refresh layout. The constructor sets the layout
 * manager and adapter first, then binds the paginator to the recycler, adapter and refresh layout.
 * displayAppointments sorts the data, wraps each entry as a row, and inserts an upcoming header
 * and a divider plus past header where those groups begin. It then hands the rows to the adapter.
 * A null or empty list hides the recycler and shows the empty container instead.
 */
package io.moj.mobile.android.motion.ui.features.common.appointments

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.Appointment
import io.moj.mobile.android.motion.ui.shared.PagingScrollListener

/**
 * Helper class for presenting contents of the provided [RecyclerView], combining [AppointmentsListAdapter]
 * and [AppointmentsPagingScrollListener]
 */
class AppointmentsListPresenter(
    root: View,
    listener: AppointmentsListAdapter.AppointmentsListListener
) {

    private val recycler: RecyclerView = root.findViewById(R.id.list_appointments)
    private val swipeRefreshLayout: SwipeRefreshLayout = root.findViewById(R.id.refresh_layout)
    private val emptyContainer: View = root.findViewById(R.id.container_empty)
    private val context: Context = root.context

    private val pagingAdapter: AppointmentsPagingAdapter = AppointmentsPagingAdapter(
        AppointmentsListAdapter(root.context, listener)
    ).apply {
        // Timeline clicks go to the same listener that handles the appointment rows.
        setOnTimelineClickListener(listener)
    }

    /**
     * Although lateinit, this is always assigned in init, so it is set once construction finishes.
     */
    lateinit var paginator: PagingScrollListener

    init {
        recycler.layoutManager = LinearLayoutManager(root.context)
        recycler.adapter = pagingAdapter

        paginator = AppointmentsPagingScrollListener(listener).apply {
            bind(recycler, pagingAdapter, swipeRefreshLayout)
        }
    }

    fun displayAppointments(data: List<Appointment>?) {
        // takeIf turns an empty list into null, so null and empty input both take the else branch.
        // The explicit map type makes the list hold AppointmentListItem rather than
        // AppointmentItem, which lets headers and the divider be inserted into it later.
        val shown = data?.takeIf { it.isNotEmpty() }
            ?.sortedWith(AppointmentsDescendingComparator())
            ?.map<Appointment, AppointmentListItem> { appointment -> AppointmentListItem.AppointmentItem(appointment) }
            ?.toMutableList()

        if (shown != null) {
            emptyContainer.visibility = View.GONE
            recycler.visibility = View.VISIBLE

            // Both indexes are taken before any insertion, so they point into the plain sorted
            // list.
            val startingUpcomingIndex = shown
                .indexOfFirst { it is AppointmentListItem.AppointmentItem && it.isUpcoming }
            val startingPastIndex = shown
                .indexOfFirst { it is AppointmentListItem.AppointmentItem && it.isPast }

            if (startingUpcomingIndex >= 0) {
                shown.add(startingUpcomingIndex, AppointmentListItem.HeaderItem(getUpcomingTitle()))
            }

            // Inserting the upcoming header shifts later rows by one, which the +1 corrects. For
            // example, [U, U, P] gives upcoming 0 and past 2; after the header the list is [H, U,
            // U, P], so the divider and past header go in at 3, giving [H, U, U, D, H, P].
            if (startingPastIndex >= 0) {
                shown.addAll(
                    index = startingPastIndex + if (startingUpcomingIndex >= 0) 1 else 0,
                    elements = listOf(
                        AppointmentListItem.DividerItem,
                        AppointmentListItem.HeaderItem(getPastTitle())
                    )
                )
            }
            pagingAdapter.setAppointments(shown)
        } else {
            emptyContainer.visibility = View.VISIBLE
            recycler.visibility = View.GONE
        }
    }

    /**
     * Returns a string resource id rather than text; the header item carries the id.
     */
    private fun getUpcomingTitle(): Int {
        return R.string.appointments_upcoming
    }

    private fun getPastTitle(): Int {
        return R.string.appointments_past
    }

}
