/*
 * Shows one car park and books a space there. The car park comes from the arguments, and two
 * spinners set the start and the length of stay. The payment methods reload on every resume and
 * decide which card id is kept; that id survives recreation through saved state. reserve sends the
 * chosen window and card. On success the reservation goes to ParkingDetailActivity. On failure the
 * screen shows either a retry, for no answer or a 5xx, or the server's own message; syncData maps
 * RC_RESERVE back to reserve.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.parking.overview

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import com.google.gson.Gson

import io.moj.java.sdk.model.response.MessageResponse
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.model.parking.ParkingPop
import io.moj.mobile.android.motion.data.model.parking.ParkingReservation
import io.moj.mobile.android.motion.data.model.parking.ParkingReservationRequest
import io.moj.mobile.android.motion.data.model.payment.PaymentMethod
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.features.vehicles.parking.details.ParkingDetailActivity
import io.moj.mobile.android.motion.ui.settings.payment.list.PaymentActivity
import io.moj.mobile.android.motion.util.ParkingUtils
import io.moj.mobile.android.motion.util.weak

import java.util.Calendar

import org.koin.android.ext.android.getKoin

import retrofit2.Call
import retrofit2.Response

/**
 * A car park: its picture, amenities and directions, then a booking: when (now, later today or
 * tomorrow morning), for how long, and the card that pays (the default one unless the user picks
 * another). Without a card the user is sent to add one first.
 */
class ParkingOverviewFragment : BaseFragment() {

    /**
     * A missing argument gives an empty ParkingPop rather than a crash.
     */
    private val parkingPop: ParkingPop by lazy { arguments?.getParcelable<ParkingPop>(ARG_PARKING_POP) ?: ParkingPop() }

    private lateinit var startSpinner: Spinner
    private lateinit var durationSpinner: Spinner
    private lateinit var paymentMethodView: TextView

    private var paymentMethods: List<PaymentMethod> = emptyList()
    /**
     * Set by the picker, by saved state, or by the default rule in onPaymentMethodsLoaded. While
     * it is null, reserve opens the picker instead of booking.
     */
    private var paymentMethodId: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_parking_overview, container, false)
        root.findViewById<TextView>(R.id.txt_title).text = parkingPop.name
        root.findViewById<TextView>(R.id.txt_address).text = parkingPop.address
        // The rest of the car park's view is filled by ParkingOverviewFragmentPresenter from the
        // same car park.
        ParkingOverviewFragmentPresenter(root).initView(parkingPop)

        startSpinner = root.findViewById(R.id.spinner_start)
        // The order of parking_start_options must match startTimestamp's positions 0 to 3.
        startSpinner.adapter = ArrayAdapter(root.context, android.R.layout.simple_spinner_dropdown_item,
            resources.getStringArray(R.array.parking_start_options))
        durationSpinner = root.findViewById(R.id.spinner_duration)
        durationSpinner.adapter = ArrayAdapter(root.context, android.R.layout.simple_spinner_dropdown_item,
            DURATION_HOURS.map { ParkingUtils.getParkingDurationString(root.context, 0L, it * HOUR) })
        // Index 1 selects two hours by default.
        durationSpinner.setSelection(1)

        paymentMethodView = root.findViewById(R.id.txt_payment_method)
        paymentMethodView.setOnClickListener { pickPaymentMethod() }
        root.findViewById<View>(R.id.btn_reserve).setOnClickListener { reserve() }
        // A restored id is kept only if the next payment load still finds it.
        savedInstanceState?.getString(STATE_PAYMENT_METHOD_ID)?.let { paymentMethodId = it }
        return root
    }

    override fun onResume() {
        super.onResume()
        // Runs after returning from the payment screen too, so a card added or picked there shows
        // up.
        syncData(RC_PAYMENT_METHODS)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_PAYMENT_METHOD_ID, paymentMethodId)
    }

    override fun syncData(requestCode: Int) {
        when (requestCode) {
            RC_PAYMENT_METHODS -> getKoin().get<MojioClient>().paymentApi?.getPaymentMethods()
                ?.enqueue(PaymentMethodsCallback(this))
            RC_RESERVE -> reserve()
        }
    }

    private fun pickPaymentMethod() {
        // The chosen card returns to onActivityResult under RC_PICK_PAYMENT_METHOD.
        startActivityForResult(PaymentActivity.newIntent(requireContext(), true), RC_PICK_PAYMENT_METHOD)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_PICK_PAYMENT_METHOD && resultCode == Activity.RESULT_OK) {
            // onActivityResult runs before onResume, so the reload there checks this id and
            // relabels the card.
            paymentMethodId = PaymentActivity.getPaymentMethodId(data)
        }
    }

    private fun onPaymentMethodsLoaded(methods: List<PaymentMethod>) {
        paymentMethods = methods
        // An id that is missing or no longer listed gives way to the default card, else to the
        // first one, else to null. For example, with [A, B (default)] and no id, B is chosen.
        if (methods.none { it.id == paymentMethodId }) {
            paymentMethodId = (methods.firstOrNull { it.isDefault } ?: methods.firstOrNull())?.id
        }
        val method = methods.firstOrNull { it.id == paymentMethodId }
        // Shows the brand and last four digits, or the prompt to add a card when there are none.
        paymentMethodView.text = method
            ?.let { getString(R.string.parking_paid_with, getString(R.string.payment_method_title, it.brand ?: "", it.last4 ?: "")) }
            ?: getString(R.string.parking_add_payment_method)
    }

    /** The start chosen: now, in one or three hours, or tomorrow at 9:00. */
    private fun startTimestamp(): Long {
        val now = System.currentTimeMillis()
        // Position -1 (nothing selected) and position 0 both mean now.
        return when (startSpinner.selectedItemPosition) {
            1 -> now + HOUR
            2 -> now + 3 * HOUR
            // Uses the device's local time. For example, at 22:30 on one day this gives
            // 09:00:00.000 the next day.
            3 -> Calendar.getInstance().apply {
                timeInMillis = now
                add(Calendar.DAY_OF_YEAR, 1)
                set(Calendar.HOUR_OF_DAY, 9)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            else -> now
        }
    }

    private fun reserve() {
        val methodId = paymentMethodId
        // Without a card the picker opens and nothing is booked. The user must press reserve
        // again.
        if (methodId == null) {
            pickPaymentMethod()
            return
        }
        val start = startTimestamp()
        // coerceAtLeast(0) turns "no selection" (-1) into one hour. For example, index 1 with a
        // 14:00 start ends at 16:00.
        val end = start + DURATION_HOURS[durationSpinner.selectedItemPosition.coerceAtLeast(0)] * HOUR
        // Without a parking API, reserve returns before the progress dialog shows.
        val api = getKoin().get<MojioClient>().parkingApi ?: return
        dialogHelper?.showProgress(R.string.parking_reserving)
        api.createReservation(ParkingReservationRequest(parkingPop.id, start, end, methodId))
            .enqueue(ReservationCallback(this))
    }

    private fun onReserved(reservation: ParkingReservation) {
        // Only a ParkingDetailActivity host acts on the reservation; under any other host only the
        // progress closes.
        dialogHelper?.dismissProgress()
        (activity as? ParkingDetailActivity)?.onReservationCreated(reservation)
    }

    private fun onRefused(response: Response<*>?) {
        dialogHelper?.dismissProgress()
        // A null response means the request never got an answer. That, or a 5xx, offers a retry
        // under RC_RESERVE.
        if (response == null || response.code() >= 500) {
            dialogHelper?.showRetryError(true, RC_RESERVE)
            return
        }
        // A 4xx body is read as a JSON MessageResponse. Any read or parse error falls back to the
        // generic server message.
        val message = try {
            response.errorBody()?.string()?.let { getKoin().get<Gson>().fromJson(it, MessageResponse::class.java)?.message }
        } catch (e: Exception) {
            null
        }
        dialogHelper?.showErrorMessageDialog(R.string.parking_reservation_failed, message ?: getString(R.string.error_server_long), true)
    }

    /** Holds the screen weakly; an answer for a screen that is gone is dropped. */
    private class PaymentMethodsCallback(parent: ParkingOverviewFragment) :
        LoggingCallback<List<PaymentMethod>>(parent.context, TAG) {

        private val parent by weak(parent)

        override fun onCallbackResponse(call: Call<List<PaymentMethod>>, response: Response<List<PaymentMethod>>) {
            // Errors and failures leave the current card and label as they were.
            if (response.isSuccessful) parent?.takeIf { it.isAdded }?.onPaymentMethodsLoaded(response.body().orEmpty())
        }

        override fun onCallbackFailure(call: Call<List<PaymentMethod>>, t: Throwable) {
        }
    }

    private class ReservationCallback(parent: ParkingOverviewFragment) :
        LoggingCallback<ParkingReservation>(parent.context, TAG) {

        private val parent by weak(parent)

        override fun onCallbackResponse(call: Call<ParkingReservation>, response: Response<ParkingReservation>) {
            val screen = parent?.takeIf { it.isAdded } ?: return
            val reservation = response.body()
            // A success with an empty body is treated as a refusal.
            if (response.isSuccessful && reservation != null) screen.onReserved(reservation) else screen.onRefused(response)
        }

        override fun onCallbackFailure(call: Call<ParkingReservation>, t: Throwable) {
            parent?.takeIf { it.isAdded }?.onRefused(null)
        }
    }

    companion object {
        private val TAG: String = ParkingOverviewFragment::class.java.simpleName
        private const val ARG_PARKING_POP = "ARG_PARKING_POP"
        private const val STATE_PAYMENT_METHOD_ID = "STATE_PAYMENT_METHOD_ID"
        private const val RC_PAYMENT_METHODS = 1
        private const val RC_RESERVE = 2
        private const val RC_PICK_PAYMENT_METHOD = 3
        /**
         * One hour in milliseconds, 3,600,000; it scales both start offsets and stay lengths.
         */
        private const val HOUR = 60 * 60 * 1000L

        /** The lengths of stay offered, in hours. */
        private val DURATION_HOURS = listOf(1L, 2L, 3L, 4L, 8L)

        /**
         * The car park goes in the arguments, so it survives recreation and parkingPop can read it
         * back.
         */
        fun newInstance(parkingPop: ParkingPop) = ParkingOverviewFragment().apply {
            arguments = Bundle().apply { putParcelable(ARG_PARKING_POP, parkingPop) }
        }
    }
}
