/*
 * Loads one parking reservation by id and shows it, and sends change, extend and cancel requests
 * for it. The presenter fills the entry-method views and reports its clicks back through the
 * listener methods here. The latest reservation is kept in `reservation`, and each network answer
 * comes back through a weakly held callback that drops it once the fragment is no longer added.
 * Every answer ends in one of three places. onReservationAnswer redraws the pass or hands an
 * extension to the activity, onCancelled closes the screen, and onFailed decides between retry and
 * message. The progress shown before each write request is dismissed in each of these.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.parking.reservation

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.model.parking.ParkingExtensionRequest
import io.moj.mobile.android.motion.data.model.parking.ParkingReservation
import io.moj.mobile.android.motion.data.model.parking.ParkingReservationRequest
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.features.vehicles.parking.details.ParkingDetailActivity
import io.moj.mobile.android.motion.util.ParkingUtils
import io.moj.mobile.android.motion.util.weak

import org.koin.android.ext.android.getKoin

import retrofit2.Call
import retrofit2.Response

/**
 * The pass of one reservation: the car park, the time, and the way in (a confirmation code with
 * its QR code, a gate to open, or a printed pass). Before the start the reservation can be changed
 * (a new length) or cancelled; while it runs, it can be extended by half an hour.
 */
class ParkingPassFragment : BaseFragment(), ParkingPassPresenter.OnClickListener {

    /**
     * Set by newInstance. A missing argument falls back to a default instead of failing.
     */
    private val reservationId: String by lazy { arguments?.getString(ARG_RESERVATION_ID) ?: "" }
    /**
     * Given to the presenter. They are also handed to the activity after an extension if no
     * reservation was loaded before it.
     */
    private val originalStartTimestamp: Long by lazy { arguments?.getLong(ARG_ORIGINAL_START) ?: 0L }
    private val originalEndTimestamp: Long by lazy { arguments?.getLong(ARG_ORIGINAL_END) ?: 0L }

    /**
     * Created in onCreateView, so anything that touches the presenter or root needs the view to
     * exist first.
     */
    private lateinit var presenter: ParkingPassPresenter
    private lateinit var root: View
    /**
     * Null until the first answer arrives. While it is null, the gate, extend and change actions
     * return without doing anything.
     */
    private var reservation: ParkingReservation? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = inflater.inflate(R.layout.fragment_parking_pass, container, false)
        presenter = ParkingPassPresenter(root, originalStartTimestamp, originalEndTimestamp)
        presenter.setListener(this)
        // The gate button is wired here rather than in the presenter, because it needs the loaded
        // gate code.
        root.findViewById<View>(R.id.btn_open_gate).setOnClickListener { showGateCode() }
        return root
    }

    override fun onResume() {
        super.onResume()
        // Refetches on every resume, so coming back to the screen redraws the pass from a fresh
        // answer.
        syncData(RC_RESERVATION)
    }

    /**
     * RC_RESERVATION is also the code onFailed gives to showRetryError, so a retry reloads the
     * reservation rather than repeating a write.
     */
    override fun syncData(requestCode: Int) {
        if (requestCode == RC_RESERVATION) {
            // If parkingApi is null, nothing is requested and the screen stays as it was.
            // ACTION_SHOW makes the answer redraw the pass.
            getKoin().get<MojioClient>().parkingApi?.getReservation(reservationId)?.enqueue(ReservationCallback(this, ACTION_SHOW))
        }
    }

    /**
     * Stores the reservation before drawing, so later actions work on what is shown. A missing
     * parkingPop leaves the title and address empty.
     */
    private fun showReservation(reservation: ParkingReservation) {
        this.reservation = reservation
        val context = root.context
        (activity as? ParkingDetailActivity)?.setScreenTitle(reservation.parkingPop?.name)
        root.findViewById<TextView>(R.id.txt_title).text = reservation.parkingPop?.name
        root.findViewById<TextView>(R.id.txt_address).text = reservation.parkingPop?.address
        root.findViewById<TextView>(R.id.txt_time).text = DateUtils.formatDateRange(
            context, reservation.startTimestamp, reservation.endTimestamp,
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_ABBREV_MONTH
        )
        root.findViewById<TextView>(R.id.txt_duration).text =
            ParkingUtils.getParkingDurationString(context, reservation.startTimestamp, reservation.endTimestamp)
        // The presenter gets the same reservation and updates its own views from it.
        presenter.setParkingReservation(reservation)
    }

    private fun showGateCode() {
        // Without a loaded reservation or a gate code, the tap does nothing.
        val code = reservation?.gateCode ?: return
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.parking_open_gate)
            .setMessage(getString(R.string.parking_gate_code, code))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    override fun onViewParkingPassClicked(parkingPass: String) {
        openUrl(parkingPass)
    }

    override fun onViewCancellationPolicyClicked(cancellationPolicy: String) {
        openUrl(cancellationPolicy)
    }

    private fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // When no app can open the link, the intent is skipped instead of startActivity failing.
        if (intent.resolveActivity(requireContext().packageManager) != null) startActivity(intent)
    }

    override fun onExtendReservationClicked() {
        val current = reservation ?: return
        dialogHelper?.showProgress(R.string.updating)
        // The new end is the current end plus EXTENSION (1,800,000 ms). For example, an end of
        // 18:00 becomes 18:30.
        getKoin().get<MojioClient>().parkingApi
            ?.extendReservation(reservationId, ParkingExtensionRequest(current.endTimestamp + EXTENSION))
            ?.enqueue(ReservationCallback(this, ACTION_EXTEND))
    }

    override fun onChangeReservationClicked() {
        val current = reservation ?: return
        val context = requireContext()
        // The labels are the lengths in DURATION_HOURS, built as ranges from 0 to hours times
        // HOUR. The index chosen picks the same entry back in the click handler.
        AlertDialog.Builder(context)
            .setTitle(R.string.parking_change_duration)
            .setItems(DURATION_HOURS.map { ParkingUtils.getParkingDurationString(context, 0L, it * HOUR) }.toTypedArray()) { _, which ->
                dialogHelper?.showProgress(R.string.updating)
                // The start is kept and only the length changes. Picking the fifth item (8 hours)
                // sets the end to start plus 28,800,000 ms.
                val request = ParkingReservationRequest(
                    startTimestamp = current.startTimestamp,
                    endTimestamp = current.startTimestamp + DURATION_HOURS[which] * HOUR
                )
                getKoin().get<MojioClient>().parkingApi?.changeReservation(reservationId, request)
                    ?.enqueue(ReservationCallback(this, ACTION_SHOW))
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    override fun onCancelReservationClicked() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.parking_cancel_title)
            .setMessage(R.string.parking_cancel_message)
            .setPositiveButton(R.string.parking_cancel_confirm) { _, _ ->
                dialogHelper?.showProgress(R.string.updating)
                // Only CancelCallback handles a body-less answer. On success the whole activity is
                // closed.
                getKoin().get<MojioClient>().parkingApi?.cancelReservation(reservationId)?.enqueue(CancelCallback(this))
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * For ACTION_EXTEND the fragment does not redraw itself. The activity gets the new reservation
     * together with the times from before the extension.
     */
    private fun onReservationAnswer(action: Int, reservation: ParkingReservation) {
        dialogHelper?.dismissProgress()
        if (action == ACTION_EXTEND) {
            // This is read before anything replaces it, so it still holds the pre-extension start
            // and end.
            val original = this.reservation
            (activity as? ParkingDetailActivity)?.onReservationExtended(
                reservation,
                original?.startTimestamp ?: originalStartTimestamp,
                original?.endTimestamp ?: originalEndTimestamp
            )
        } else {
            showReservation(reservation)
        }
    }

    private fun onCancelled() {
        dialogHelper?.dismissProgress()
        Toast.makeText(requireContext(), R.string.parking_cancelled, Toast.LENGTH_SHORT).show()
        // The reservation no longer exists, so the activity is finished rather than showing a
        // stale pass.
        activity?.finish()
    }

    private fun onFailed(response: Response<*>?) {
        dialogHelper?.dismissProgress()
        // A network failure (null) or a 5xx code, such as 503, offers a retry of the reload. Any
        // other code, such as 404, shows that the reservation was not changed.
        if (response == null || response.code() >= 500) {
            dialogHelper?.showRetryError(true, RC_RESERVATION)
        } else {
            dialogHelper?.showErrorMessageDialog(R.string.parking_reservation_failed, getString(R.string.parking_reservation_not_changed), true)
        }
    }

    /** Holds the screen weakly; an answer for a screen that is gone is dropped. */
    private class ReservationCallback(parent: ParkingPassFragment, private val action: Int) :
        LoggingCallback<ParkingReservation>(parent.context, TAG) {

        /**
         * If the weak reference has been cleared, parent is null and the answer is ignored.
         */
        private val parent by weak(parent)

        override fun onCallbackResponse(call: Call<ParkingReservation>, response: Response<ParkingReservation>) {
            // The isAdded check stops an answer from touching views or the activity after the
            // fragment has left.
            val screen = parent?.takeIf { it.isAdded } ?: return
            val reservation = response.body()
            // A successful answer with an empty body is treated as a failure.
            if (response.isSuccessful && reservation != null) screen.onReservationAnswer(action, reservation) else screen.onFailed(response)
        }

        override fun onCallbackFailure(call: Call<ParkingReservation>, t: Throwable) {
            parent?.takeIf { it.isAdded }?.onFailed(null)
        }
    }

    private class CancelCallback(parent: ParkingPassFragment) : LoggingCallback<Void>(parent.context, TAG) {

        private val parent by weak(parent)

        override fun onCallbackResponse(call: Call<Void>, response: Response<Void>) {
            val screen = parent?.takeIf { it.isAdded } ?: return
            // The body is Void, so only the status code decides the outcome.
            if (response.isSuccessful) screen.onCancelled() else screen.onFailed(response)
        }

        override fun onCallbackFailure(call: Call<Void>, t: Throwable) {
            parent?.takeIf { it.isAdded }?.onFailed(null)
        }
    }

    companion object {
        private val TAG: String = ParkingPassFragment::class.java.simpleName

        private const val ARG_RESERVATION_ID = "ARG_RESERVATION_ID"
        private const val ARG_ORIGINAL_START = "ARG_ORIGINAL_START"
        private const val ARG_ORIGINAL_END = "ARG_ORIGINAL_END"

        /**
         * RC_RESERVATION is a syncData code and the ACTION values are callback modes. Those two
         * sets of numbers never meet, so sharing the value 1 does not clash.
         */
        private const val RC_RESERVATION = 1
        private const val ACTION_SHOW = 0
        private const val ACTION_EXTEND = 1
        /**
         * 3,600,000 ms.
         */
        private const val HOUR = 60 * 60 * 1000L
        private const val EXTENSION = 30 * 60 * 1000L

        /** The lengths a reservation can be changed to, in hours. */
        private val DURATION_HOURS = listOf(1L, 2L, 3L, 4L, 8L)

        /**
         * All three values travel in the arguments bundle, so they are read back the same way
         * after the fragment is recreated.
         */
        fun newInstance(reservationId: String, originalStartTimestamp: Long, originalEndTimestamp: Long) = ParkingPassFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_RESERVATION_ID, reservationId)
                putLong(ARG_ORIGINAL_START, originalStartTimestamp)
                putLong(ARG_ORIGINAL_END, originalEndTimestamp)
            }
        }
    }
}
