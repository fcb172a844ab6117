package io.moj.mobile.android.motion.ui.features.vehicles.parking

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.content.DialogInterface
import android.view.View
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.ui.features.vehicles.parking.history.ReservationHistoryActivity
import io.moj.mobile.android.motion.ui.settings.payment.list.PaymentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Books parking end to end against a started Backend. openParking marks the tutorial seen, signs
 * in with the given phone and password, taps home's action button and returns the opened, settled
 * parking list. From there, one test books the first car park with the stored card and checks the
 * code, the QR image, the server row and the history. Another uses an account without a card and
 * expects the card picker to open with nothing booked. The third books a later start and cancels
 * it through the confirm dialog.
 */
@RunWith(RobolectricTestRunner::class)
class ParkingFlowTest {

    /**
     * Lays the list out 5000 px tall so the position has a bound view holder; the !! fails if that
     * position is still not bound.
     */
    private fun row(recycler: RecyclerView, position: Int): View {
        recycler.measure(0, 0); recycler.layout(0, 0, 1080, 5000)
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    /** Signs in (tutorial seen), taps the parking button on the home map; the car parks around the vehicle. */
    private fun openParking(backend: Backend, phone: String = "6045550101", password: String = "Drive2024!"): Activity {
        Preference.tutorialIsShown(AppDriver.app)
        val home = AppDriver.signIn(backend, phone, password)
        AppDriver.settle(10)
        // nextScreen returns the intent that home started; open launches it, and the settle lets
        // the car parks load before return.
        AppDriver.click(home, R.id.fab_action)
        return AppDriver.open(AppDriver.nextScreen()!!).also { AppDriver.settle(6) }
    }

    /** From the home map Ada finds car parks near her car, books one with her card, gets its QR pass and sees it in the history. */
    @Test
    fun reserveParkingAndSeeItsPass() {
        val backend = Backend.start()
        val parking = openParking(backend)
        val list = parking.findViewById<RecyclerView>(R.id.recycler)
        // Three car parks come back from the backend for this account.
        assertEquals(3, list.adapter!!.itemCount)
        row(list, 0).performClick()

        val detail = AppDriver.open(AppDriver.nextScreen()!!)
        AppDriver.settle(4)
        assertEquals("Robson Square Parkade", text(detail, R.id.txt_title))
        assertEquals("Paid with VISA •••• 4242", text(detail, R.id.txt_payment_method))
        AppDriver.click(detail, R.id.btn_reserve)
        AppDriver.settle(12)
        // The confirmation code is kept to match it against the server's reservations table below.
        val code = text(detail, R.id.txt_confirmation_code_with_qr)
        assertTrue(code.startsWith("RS"))
        assertNotNull((detail.findViewById<ImageView>(R.id.img_qr_code).drawable as BitmapDrawable).bitmap)
        val held = backend.table("parkingReservations")
        // The table is matched as raw JSON text. The car park id must be followed by a comma, and
        // the code must be followed directly by payment method pm-1, so a change in field order
        // fails the test.
        assertTrue(held, held.contains("\"popId\":\"pop-1\",") && held.contains("\"confirmationCode\":\"$code\",\"_paymentMethodId\":\"pm-1\""))

        // The history menu is clicked on the parking list activity, not on the detail.
        shadowOf(parking).clickMenuItem(R.id.action_reservation_history)
        val history = AppDriver.open(AppDriver.nextScreen()!!)
        assertEquals(ReservationHistoryActivity::class.java, history.javaClass)
        AppDriver.settle(4)
        assertEquals(3, history.findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount)
    }

    /** Without a card, booking sends the user to pick one first; nothing is booked. */
    @Test
    fun reservingWithoutCardAsksForOne() {
        val backend = Backend.start()
        // This second account has no card, so the detail shows the add-card prompt instead of a
        // payment method.
        val parking = openParking(backend, "4155550102", "Road2024!")
        row(parking.findViewById(R.id.recycler), 0).performClick()
        val detail = AppDriver.open(AppDriver.nextScreen()!!)
        AppDriver.settle(4)
        assertEquals("Add a payment card to pay with", text(detail, R.id.txt_payment_method))
        AppDriver.click(detail, R.id.btn_reserve)
        // No settle is needed here: the card picker must be the next activity the detail starts
        // for a result.
        val pick = shadowOf(detail).nextStartedActivityForResult
        assertEquals(PaymentActivity::class.java.name, pick.intent.component!!.className)
        // The table must not contain a non-empty reservation array under u-ben.
        assertTrue(!backend.table("parkingReservations").contains("\"u-ben\":[{"))
    }

    /** A booking that has not started offers change and cancel (not extend); cancelling removes it from the server. */
    @Test
    fun cancelBookingBeforeItStarts() {
        val backend = Backend.start()
        val parking = openParking(backend)
        row(parking.findViewById(R.id.recycler), 0).performClick()
        val detail = AppDriver.open(AppDriver.nextScreen()!!)
        AppDriver.settle(4)
        // Choosing the second start option gives a booking that has not started yet, which the
        // visibility checks below rely on.
        detail.findViewById<Spinner>(R.id.spinner_start).setSelection(1)
        AppDriver.click(detail, R.id.btn_reserve)
        AppDriver.settle(12)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.container_change_cancel_reservation).visibility)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.container_extend_reservation).visibility)
        val code = text(detail, R.id.txt_confirmation_code_with_qr)
        assertTrue(backend.table("parkingReservations").contains(code))

        AppDriver.click(detail, R.id.button_cancel_reservation)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.settle(6)
        // A confirmed cancel finishes the detail activity.
        assertTrue(detail.isFinishing)
        assertTrue(!backend.table("parkingReservations").contains(code))
    }
}
