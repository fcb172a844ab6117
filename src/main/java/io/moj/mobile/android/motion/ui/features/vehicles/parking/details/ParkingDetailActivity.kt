package io.moj.mobile.android.motion.ui.features.vehicles.parking.details

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.parking.ParkingPop
import io.moj.mobile.android.motion.data.model.parking.ParkingReservation
import io.moj.mobile.android.motion.ui.AuthenticatedActivity
import io.moj.mobile.android.motion.ui.features.vehicles.parking.overview.ParkingOverviewFragment
import io.moj.mobile.android.motion.ui.features.vehicles.parking.reservation.ParkingPassFragment
import io.moj.mobile.module.utility.android.view.ToolbarUtils

import java.io.Serializable

/**
 * One car park: its overview, where a space is booked, or a reservation's pass. A booking made here
 * goes straight on to its pass.
 */
class ParkingDetailActivity : AuthenticatedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toolbar)
        val parkingPop = intent.getParcelableExtra<ParkingPop>(EXTRA_PARKING_POP)
        ToolbarUtils.setupActionBar(this as AppCompatActivity, findViewById<Toolbar>(R.id.toolbar), true,
            parkingPop?.name ?: getString(R.string.parking_pass_title))

        // On recreation the fragment manager brings back the screen itself.
        if (savedInstanceState == null) {
            val reservationId = intent.getStringExtra(EXTRA_RESERVATION_ID)
            val fragment = if (reservationId != null) {
                ParkingPassFragment.newInstance(
                    reservationId,
                    intent.getLongExtra(EXTRA_ORIGINAL_START, 0L),
                    intent.getLongExtra(EXTRA_ORIGINAL_END, 0L)
                )
            } else {
                ParkingOverviewFragment.newInstance(parkingPop ?: ParkingPop())
            }
            addFragment(FRAGMENT_CONTAINER, fragment, addToBackStack = false, allowStateLoss = false)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    fun setScreenTitle(title: String?) {
        supportActionBar?.title = title
    }

    /** A space was booked: its pass replaces the overview. */
    fun onReservationCreated(reservation: ParkingReservation) {
        showPass(reservation.id ?: return, 0L, 0L)
    }

    /**
     * A reservation was extended into [reservation]; its pass says how much longer it is than the
     * original [originalStartTimestamp] to [originalEndTimestamp].
     */
    fun onReservationExtended(reservation: ParkingReservation, originalStartTimestamp: Long, originalEndTimestamp: Long) {
        showPass(reservation.id ?: return, originalStartTimestamp, originalEndTimestamp)
    }

    private fun showPass(reservationId: String, originalStartTimestamp: Long, originalEndTimestamp: Long) {
        addFragment(
            FRAGMENT_CONTAINER,
            ParkingPassFragment.newInstance(reservationId, originalStartTimestamp, originalEndTimestamp),
            addToBackStack = false,
            allowStateLoss = true
        )
    }

    companion object {
        private val FRAGMENT_CONTAINER = R.id.container_content

        private const val EXTRA_PARKING_POP = "EXTRA_PARKING_POP"
        private const val EXTRA_RESERVATION_ID = "EXTRA_RESERVATION_ID"
        private const val EXTRA_ORIGINAL_START = "EXTRA_ORIGINAL_START"
        private const val EXTRA_ORIGINAL_END = "EXTRA_ORIGINAL_END"
        private const val EXTRA_RESERVATION = "EXTRA_RESERVATION"

        /** The car park [parkingPop]: what it offers, and a space to book. */
        fun newIntentForDetailScreen(context: Context, parkingPop: ParkingPop): Intent =
            Intent(context, ParkingDetailActivity::class.java).putExtra(EXTRA_PARKING_POP, parkingPop as Parcelable)

        /**
         * The pass of the reservation [reservationId]. The original times are those it was booked
         * for before it was extended (0 when there is nothing to compare with); [parkingPop], when
         * known, names the screen until the reservation loads.
         */
        fun newIntentForReservationScreen(
            context: Context,
            reservationId: String,
            originalStartTimestamp: Long,
            originalEndTimestamp: Long,
            parkingReservation: ParkingReservation?,
            parkingPop: ParkingPop?
        ): Intent = Intent(context, ParkingDetailActivity::class.java)
            .putExtra(EXTRA_RESERVATION_ID, reservationId)
            .putExtra(EXTRA_ORIGINAL_START, originalStartTimestamp)
            .putExtra(EXTRA_ORIGINAL_END, originalEndTimestamp)
            .putExtra(EXTRA_RESERVATION, parkingReservation as Serializable?)
            .putExtra(EXTRA_PARKING_POP, parkingPop as Parcelable?)
    }
}
