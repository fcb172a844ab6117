/*
 * Shows a parking reservation's pass and its actions in an existing view tree, and passes taps on
 * to an OnClickListener. setParkingReservation stores the reservation, hides every pass widget,
 * then shows again only the one that fits the data: code with QR image, code alone, gate button or
 * pass button. It also shows decoded Base64 images, the underlined cancellation link, an
 * extra-time message measured against the constructor's original timestamps, and, through
 * refreshChangeCancelButtons, the extend or change/cancel options based on the current local time.
 * onClick reads the stored reservation and listener, so taps do nothing until both are set.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.parking.reservation

import android.graphics.BitmapFactory
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import io.moj.java.sdk.logging.Log
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.parking.ParkingReservation
import io.moj.mobile.android.motion.util.LocalTimeUtils
import io.moj.mobile.android.motion.util.ParkingUtils

/**
 * The two original timestamps are used only to measure how much longer the current reservation is
 * than the one first booked.
 */
class ParkingPassPresenter(private val root: View, private val originalStartTimestamp: Long, private val originalEndTimestamp: Long) : View.OnClickListener {
    private val confirmationOnlyInstructionsTextView: TextView = root.findViewById(R.id.txt_confirmation_code_only_instructions)
    private val confirmationOnlyTextView: TextView = root.findViewById(R.id.txt_confirmation_code_only)
    private val confirmationQrInstructionsTextView: TextView = root.findViewById(R.id.txt_confirmation_code_with_qr_instructions)
    private val confirmationQrTextView: TextView = root.findViewById(R.id.txt_confirmation_code_with_qr)
    private val qrCodeImageView: ImageView = root.findViewById(R.id.img_qr_code)
    private val openGateButton: Button = root.findViewById(R.id.btn_open_gate)
    private val seeParkingPassButton: Button = root.findViewById(R.id.btn_view_pass)
    private val providerLogoImageView: ImageView = root.findViewById(R.id.img_provider_logo)
    private val cancellationTextView: TextView = root.findViewById(R.id.txt_cancellation_policy)
    private val containerReservationOptionsTitle: View = root.findViewById(R.id.container_reservation_options_title)
    private val containerExtendReservation: View = root.findViewById(R.id.container_extend_reservation)
    private val containerChangeCancelReservation: View = root.findViewById(R.id.container_change_cancel_reservation)
    private val extendReservationButton: View = root.findViewById(R.id.button_extend_reservation)
    private val changeReservationButton: View = root.findViewById(R.id.button_change_reservation)
    private val cancelReservationButton: View = root.findViewById(R.id.button_cancel_reservation)
    private val extraTimeTextView: TextView = root.findViewById(R.id.txt_extra_time)

    /**
     * Set through setListener. While it is null, onClick returns without doing anything.
     */
    private var listener: OnClickListener? = null

    /**
     * Remains null until setParkingReservation receives a non-null reservation.
     * refreshChangeCancelButtons unwraps it with !!.
     */
    private var parkingReservation: ParkingReservation? = null

    /**
     * The cancellation text view is not registered here. It gets this listener only in
     * setParkingReservation, when a policy or terms URL exists.
     */
    init {
        confirmationOnlyTextView.setOnClickListener(this)
        confirmationQrTextView.setOnClickListener(this)
        qrCodeImageView.setOnClickListener(this)
        seeParkingPassButton.setOnClickListener(this)
        extendReservationButton.setOnClickListener(this)
        changeReservationButton.setOnClickListener(this)
        cancelReservationButton.setOnClickListener(this)
    }
    override fun onClick(v: View) {
        // Taps that come before both a reservation and a listener are set are ignored.
        val parkingReservationLocal = parkingReservation ?: return
        val listenerLocal = listener ?: return

        when (v.id) {
            R.id.btn_view_pass,
            R.id.img_qr_code,
            R.id.txt_confirmation_code_only,
            R.id.txt_confirmation_code_with_qr -> {
                val parkingPass = parkingReservationLocal.parkingPass
                if (parkingPass != null) {
                    listenerLocal.onViewParkingPassClicked(parkingPass)
                }
            }
            // Prefers the cancellation policy URL and falls back to the terms-and-conditions URL.
            // If both are empty, nothing is called.
            R.id.txt_cancellation_policy -> {
                val url = parkingReservationLocal.cancellationPolicy?.url
                if (!url.isNullOrEmpty()) {
                    listenerLocal.onViewCancellationPolicyClicked(url)
                } else {
                    val termsUrl = parkingReservationLocal.termsAndConditionsUrl
                    if (!termsUrl.isNullOrEmpty()) {
                        listenerLocal.onViewCancellationPolicyClicked(termsUrl)
                    }
                }
            }
            R.id.button_extend_reservation -> {
                listenerLocal.onExtendReservationClicked()
            }
            R.id.button_change_reservation -> {
                listenerLocal.onChangeReservationClicked()
            }
            R.id.button_cancel_reservation -> {
                listenerLocal.onCancelReservationClicked()
            }
        }
    }

    /**
     * A null argument is ignored and keeps the previous reservation and view state.
     */
    fun setParkingReservation(parkingReservation: ParkingReservation?) {
        parkingReservation ?: return

        // Must be assigned before refreshChangeCancelButtons runs, because that method unwraps
        // this field with !! and would throw NullPointerException otherwise.
        this.parkingReservation = parkingReservation
        // Everything is hidden first, so a reservation that replaces an earlier one does not leave
        // stale widgets visible.
        confirmationOnlyInstructionsTextView.visibility = View.GONE
        confirmationOnlyTextView.visibility = View.GONE
        confirmationQrInstructionsTextView.visibility = View.GONE
        confirmationQrTextView.visibility = View.GONE
        qrCodeImageView.visibility = View.GONE
        openGateButton.visibility = View.GONE
        seeParkingPassButton.visibility = View.GONE
        providerLogoImageView.visibility = View.GONE
        cancellationTextView.visibility = View.GONE

        refreshChangeCancelButtons()

        // The QR layout needs both a confirmation code and a QR string. Otherwise the fallbacks
        // are tried in order: confirmation code, then gate code, then parking pass, and if none is
        // present only a warning is logged.
        if (parkingReservation.confirmationCode.isNullOrEmpty() || parkingReservation.qrCode.isNullOrEmpty()) {
            if (!parkingReservation.confirmationCode.isNullOrEmpty()) {
                // Confirmation code only
                confirmationOnlyInstructionsTextView.visibility = View.VISIBLE
                confirmationOnlyTextView.visibility = View.VISIBLE
                confirmationOnlyTextView.text = parkingReservation.confirmationCode
            } else if (!parkingReservation.gateCode.isNullOrEmpty()) {
                // Show button to open gate
                openGateButton.visibility = View.VISIBLE
            } else if (!parkingReservation.parkingPass.isNullOrEmpty()) {
                // Show button to see pass
                seeParkingPassButton.visibility = View.VISIBLE
            } else {
                Log.w(TAG, "No parking pass information is available")
            }
        } else {
            // Confirmation code with QR code
            confirmationQrInstructionsTextView.visibility = View.VISIBLE
            confirmationQrTextView.visibility = View.VISIBLE
            qrCodeImageView.visibility = View.VISIBLE
            confirmationQrTextView.text = parkingReservation.confirmationCode
            try {
                // qrCode is known to be non-empty in this branch. If the Base64 is malformed the
                // exception is caught and logged, and the image view stays visible with no bitmap
                // set.
                val imageBytes = Base64.decode(getByteString(parkingReservation.qrCode!!), Base64.DEFAULT)
                val decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                qrCodeImageView.setImageBitmap(decodedImage)
            } catch (e: Exception) {
                Log.e(TAG, "Error decoding QR code image", e)
            }
        }

        if (!parkingReservation.providerLogo.isNullOrEmpty()) {
            providerLogoImageView.visibility = View.VISIBLE
            try {
                // Decoded the same way as the QR image. If decoding fails, the logo view stays
                // visible but empty.
                val imageBytes = Base64.decode(getByteString(parkingReservation.providerLogo!!), Base64.DEFAULT)
                val decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                providerLogoImageView.setImageBitmap(decodedImage)
            } catch (e: Exception) {
                Log.e(TAG, "Error decoding provider logo image", e)
            }
        }

        val url = parkingReservation.cancellationPolicy?.url
        // The underline spans the whole text already in the view. That label comes from the
        // layout, not from the URL.
        if (!parkingReservation.termsAndConditionsUrl.isNullOrEmpty() || !url.isNullOrEmpty()) {
            cancellationTextView.visibility = View.VISIBLE
            cancellationTextView.setOnClickListener(this)
            val spannableString =  SpannableString(cancellationTextView.text)
            spannableString.setSpan(UnderlineSpan(), 0, spannableString.length, 0)
            cancellationTextView.text = spannableString
        } else {
            cancellationTextView.visibility = View.GONE
        }

        // A zero or negative original duration hides the message, which also avoids comparing
        // against meaningless input.
        if (originalEndTimestamp - originalStartTimestamp > 0) {
            // The values are milliseconds, since the threshold below is 5*60*1000 = 300000. For
            // example, an original 7200000 (2 h) extended to 9000000 (2.5 h) gives 1800000, which
            // is over the threshold.
            val extraTime = (parkingReservation.endTimestamp - parkingReservation.startTimestamp) - (originalEndTimestamp - originalStartTimestamp)
            // If we have more than 5 extra minutes, show a message about the extra time
            if (extraTime > 5 * 60 * 1000) {
                val context = extraTimeTextView.context
                // Passing 0L as the start makes the utility format extraTime as a plain duration.
                var durationString = ParkingUtils.getParkingDurationString(context, 0L, extraTime)
                extraTimeTextView.text = context.getString(R.string.parking_more_time, durationString)
                extraTimeTextView.visibility = View.VISIBLE
            } else {
                extraTimeTextView.visibility = View.GONE
            }
        } else {
            extraTimeTextView.visibility = View.GONE
        }
    }

    /**
     * Public, but it needs a stored reservation. Calling it before setParkingReservation has
     * received one throws at the !!.
     */
    fun refreshChangeCancelButtons() {
        val parkingReservationLocal = parkingReservation!!
        val startTimestamp = parkingReservationLocal.startTimestamp
        val currentTimestamp = LocalTimeUtils.getCurrentLocalTime(root.context)

        // Extend is offered only while the reservation is running: it has started, it has not
        // ended, and it has not already been extended by another reservation.
        val showExtendReservation = startTimestamp < currentTimestamp &&
                parkingReservationLocal.endTimestamp > LocalTimeUtils.getCurrentLocalTime(root.context) &&
                parkingReservationLocal.parkingExtendedByReservationId.isNullOrEmpty()

        // Change and cancel are offered only before the start. Because extend needs start < now,
        // the two groups are never shown together. When start equals now, neither is shown and the
        // title is hidden too.
        val showChangeCancelReservation = parkingReservationLocal.startTimestamp > LocalTimeUtils.getCurrentLocalTime(root.context)

        containerReservationOptionsTitle.visibility = if (showExtendReservation || showChangeCancelReservation) {
            View.VISIBLE
        } else {
            View.GONE
        }

        containerExtendReservation.visibility = if (showExtendReservation) {
            View.VISIBLE
        } else {
            View.GONE
        }

        containerChangeCancelReservation.visibility = if (showChangeCancelReservation) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    fun setListener(listener: OnClickListener) {
        this.listener = listener
    }

    // Returns the part after the ", " separator, or the whole string when there is none
    private fun getByteString(s: String) = s.split(", ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().let { if (it.size > 1) it[1] else s }

    /**
     * Called from onClick. Each action on the reservation maps to one callback, and the pass and
     * cancellation callbacks receive the non-empty string they act on.
     */
    interface OnClickListener {
        fun onViewParkingPassClicked(parkingPass: String)
        fun onViewCancellationPolicyClicked(cancellationPolicy: String)
        fun onExtendReservationClicked()
        fun onChangeReservationClicked()
        fun onCancelReservationClicked()
    }

    companion object {
        private val TAG = ParkingPassPresenter::class.java.simpleName
    }
}
