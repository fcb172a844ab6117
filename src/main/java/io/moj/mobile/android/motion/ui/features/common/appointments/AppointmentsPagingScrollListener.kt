package io.moj.mobile.android.motion.ui.features.common.appointments

import io.moj.mobile.android.motion.ui.shared.PagingScrollListener

/**
 * Asks [listener] for the next page of appointments as the list nears its end, and for the first
 * page again when the user pulls to refresh.
 */
class AppointmentsPagingScrollListener(
    private val listener: AppointmentsListAdapter.AppointmentsListListener
) : PagingScrollListener() {

    override fun onNextPage() {
        listener.onNextPage()
    }

    override fun onRefresh() {
        if (isLoading) return
        listener.onRefreshAppointments()
        super.onRefresh()
    }
}
