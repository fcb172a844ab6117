/*
 * Shows the user's appointments one page at a time. onViewCreated starts loading through the
 * presenter's paginator, and onNextPage asks the server for a page. Each page that arrives is
 * appended to appointments, and the whole list is handed back to the presenter. The offset of each
 * request is the number of appointments already held, so the list must be emptied before paging
 * starts again from the top. Answers arrive through a callback that holds the fragment weakly, and
 * they are dropped once the fragment is detached.
 */
package io.moj.mobile.android.motion.ui.features.common.appointments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.model.Appointment
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.util.extension.startIntentForMapActivity
import io.moj.mobile.android.motion.util.weak
import io.moj.mobile.module.utility.android.extension.setSubtitle
import io.moj.mobile.module.utility.android.extension.setTitleSupport

import org.koin.android.ext.android.getKoin

import retrofit2.Call
import retrofit2.Response

/**
 * The user's service appointments at repair shops, upcoming first, then the past ones, a page at
 * a time as the list scrolls. A tap shows the shop on the map.
 */
class AppointmentsListFragment : BaseFragment(), AppointmentsListAdapter.AppointmentsListListener {

    private lateinit var presenter: AppointmentsListPresenter

    /** The appointments of the pages loaded so far. */
    private val appointments = mutableListOf<Appointment>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_appointments_list, container, false)
        setTitleSupport(getString(R.string.nav_appointments))
        setSubtitle(null)
        // The presenter must exist before onViewCreated uses its paginator, otherwise the lateinit
        // property throws.
        presenter = AppointmentsListPresenter(root, this)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.paginator.onRefresh()
    }

    override fun onRefreshAppointments() {
        // Offsets come from appointments.size, so clearing the list here makes the next request
        // start at offset 0.
        appointments.clear()
    }

    override fun onNextPage() {
        syncData(RC_APPOINTMENTS)
    }

    override fun syncData(requestCode: Int) {
        if (requestCode != RC_APPOINTMENTS) return
        // The offset is the count already held. For example, after two full pages of 10, the call
        // asks for up to 10 items starting at 20.
        val call = getKoin().get<MojioClient>().repairPalApi?.getAppointments(appointments.size, PAGE_SIZE)
        // If repairPalApi is null there is no call to make. The paginator is told that paging
        // failed, and no retry dialog is shown.
        if (call == null) {
            presenter.paginator.onPagingFailure()
            return
        }
        call.enqueue(AppointmentsCallback(this))
    }

    override fun onAppointmentClicked(appointment: Appointment) {
        val address = appointment.shopAddress ?: return
        // A geo URI at 0,0 with a query asks a maps app to search for the encoded address.
        // Appointments without a shop address ignore the tap.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address)))
        context?.startIntentForMapActivity(intent, TAG)
    }

    private fun onPageLoaded(page: List<Appointment>) {
        appointments.addAll(page)
        presenter.displayAppointments(appointments)
        // Only a full page passes true: 10 of 10 gives true, while a short page of 7 gives false.
        presenter.paginator.onPageComplete(page.size >= PAGE_SIZE)
    }

    private fun onPageFailed() {
        presenter.paginator.onPagingFailure()
        presenter.displayAppointments(appointments)
        // The retry is offered under RC_APPOINTMENTS, the only request code that syncData acts on.
        dialogHelper?.showRetryError(true, RC_APPOINTMENTS)
    }

    /** Holds the screen weakly; a page for a screen that is gone is dropped. */
    private class AppointmentsCallback(parent: AppointmentsListFragment) :
        LoggingCallback<List<Appointment>>(parent.context, TAG) {

        private val parent by weak(parent)

        override fun onCallbackResponse(call: Call<List<Appointment>>, response: Response<List<Appointment>>) {
            val screen = parent?.takeIf { it.isAdded } ?: return
            // A successful response with a null body counts as an empty page.
            if (response.isSuccessful) screen.onPageLoaded(response.body().orEmpty()) else screen.onPageFailed()
        }

        override fun onCallbackFailure(call: Call<List<Appointment>>, t: Throwable) {
            // A failed call gets the same handling as an error response, but only while the
            // fragment is still added.
            parent?.takeIf { it.isAdded }?.onPageFailed()
        }
    }

    companion object {
        private val TAG: String = AppointmentsListFragment::class.java.simpleName
        private const val RC_APPOINTMENTS = 1
        private const val PAGE_SIZE = 10
    }
}
