/*
 * Loads the user's parking reservations into a pull-to-refresh list, and opens a reservation's
 * pass when it is tapped. onCreateView builds the adapter and the refresh layout that every later
 * load writes to, so a load must not start before the view exists. A load starts from onResume or
 * from a pull: it shows the spinner and enqueues getReservations with a callback that holds the
 * screen only weakly. The callback either replaces the adapter's list or stops the spinner and
 * raises a retry error tagged with the same request code that syncData accepts.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.parking.history

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.model.parking.ParkingReservation
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.features.vehicles.parking.details.ParkingDetailActivity
import io.moj.mobile.android.motion.util.weak

import org.koin.android.ext.android.getKoin

import retrofit2.Call
import retrofit2.Response

/**
 * The reservations, latest first, under a header that counts them; a tap opens a reservation's
 * pass. Loaded each time the screen shows, so a change made on a pass is seen on return.
 */
class ReservationHistoryFragment : BaseFragment(), ReservationHistoryFragmentAdapter.OnClickListener {

    /**
     * Built anew with each view, and every successful load replaces its whole list.
     */
    private lateinit var adapter: ReservationHistoryFragmentAdapter
    private lateinit var refreshLayout: SwipeRefreshLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_reservation_history, container, false)
        adapter = ReservationHistoryFragmentAdapter(root.context, R.string.parking_reservations_count)
        adapter.setOnClickListener(this)
        root.findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@ReservationHistoryFragment.adapter
        }
        refreshLayout = root.findViewById(R.id.refresh_layout)
        // A pull runs the same load as onResume.
        refreshLayout.setOnRefreshListener { syncData(RC_RESERVATIONS) }
        return root
    }

    override fun onResume() {
        super.onResume()
        syncData(RC_RESERVATIONS)
    }

    override fun syncData(requestCode: Int) {
        // RC_RESERVATIONS is the only code this screen loads for, and the retry error in onFailed
        // carries that code.
        if (requestCode != RC_RESERVATIONS) return
        refreshLayout.isRefreshing = true
        // Each call enqueues a new request, so a pull during onResume's load sends a second one.
        getKoin().get<MojioClient>().parkingApi?.getReservations()?.enqueue(ReservationsCallback(this))
    }

    override fun onReservationClicked(reservation: ParkingReservation) {
        // A reservation without an id opens nothing.
        val id = reservation.id ?: return
        // The original times of 0 mean there is no extension to compare. The null car park makes
        // ParkingDetailActivity title the screen with the parking pass title string.
        startActivity(ParkingDetailActivity.newIntentForReservationScreen(requireContext(), id, 0L, 0L, reservation, null))
    }

    private fun onReservationsLoaded(reservations: List<ParkingReservation>) {
        refreshLayout.isRefreshing = false
        // The list replaces the one shown before rather than adding to it.
        adapter.setReservationList(reservations)
    }

    private fun onFailed() {
        refreshLayout.isRefreshing = false
        // Stops the spinner first, so it does not keep turning behind the error dialog.
        dialogHelper?.showRetryError(true, RC_RESERVATIONS)
    }

    /** Holds the screen weakly; an answer for a screen that is gone is dropped. */
    private class ReservationsCallback(parent: ReservationHistoryFragment) :
        LoggingCallback<List<ParkingReservation>>(parent.context, TAG) {

        private val parent by weak(parent)

        override fun onCallbackResponse(call: Call<List<ParkingReservation>>, response: Response<List<ParkingReservation>>) {
            // An answer that arrives after the fragment is detached is dropped. A non-2xx status
            // counts as a failure, and a null body shows as an empty list.
            val screen = parent?.takeIf { it.isAdded } ?: return
            if (response.isSuccessful) screen.onReservationsLoaded(response.body().orEmpty()) else screen.onFailed()
        }

        override fun onCallbackFailure(call: Call<List<ParkingReservation>>, t: Throwable) {
            // A network failure is handled the same way as an error status.
            parent?.takeIf { it.isAdded }?.onFailed()
        }
    }

    companion object {
        private val TAG: String = ReservationHistoryFragment::class.java.simpleName
        /**
         * The request code shared by syncData, the refresh listener and the retry error.
         */
        private const val RC_RESERVATIONS = 1
    }
}
