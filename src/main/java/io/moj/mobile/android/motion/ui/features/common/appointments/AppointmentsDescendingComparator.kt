package io.moj.mobile.android.motion.ui.features.common.appointments

import io.moj.mobile.android.motion.data.model.Appointment

/**
 * Latest start first, so the upcoming appointments come before the past ones.
 */
class AppointmentsDescendingComparator : Comparator<Appointment> {

    override fun compare(first: Appointment, second: Appointment): Int =
        second.startTime.compareTo(first.startTime)
}
