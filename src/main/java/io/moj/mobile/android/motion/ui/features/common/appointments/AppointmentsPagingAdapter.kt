package io.moj.mobile.android.motion.ui.features.common.appointments

import io.moj.mobile.android.motion.ui.shared.RecyclerViewHeaderFooterAdapter

/**
 * The appointment rows with a loading row under them while the next page is fetched.
 */
class AppointmentsPagingAdapter(adapter: AppointmentsListAdapter) :
    RecyclerViewHeaderFooterAdapter<AppointmentsListAdapter>(adapter) {

    /** Where taps on the appointments go. */
    fun setOnTimelineClickListener(listener: AppointmentsListAdapter.AppointmentsListListener) {
        wrappedAdapter.listener = listener
    }

    /** The rows to show: appointments with their section titles and divider. */
    fun setAppointments(items: List<AppointmentListItem>) {
        wrappedAdapter.items = items
    }
}
