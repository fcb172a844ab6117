package io.moj.mobile.android.motion.ui.features.common.appointments

import androidx.annotation.StringRes
import io.moj.mobile.android.motion.data.model.Appointment

/**
 * A row of the appointment list: an appointment, a section title, or the line between the
 * upcoming and the past ones.
 */
sealed class AppointmentListItem {

    /** [now] is when the list was built; an appointment starting later is upcoming. */
    data class AppointmentItem(
        val appointment: Appointment,
        private val now: Long = System.currentTimeMillis()
    ) : AppointmentListItem() {

        val isUpcoming: Boolean
            get() = appointment.startTime > now

        val isPast: Boolean
            get() = !isUpcoming
    }

    data class HeaderItem(@StringRes val titleRes: Int) : AppointmentListItem()

    object DividerItem : AppointmentListItem()
}
