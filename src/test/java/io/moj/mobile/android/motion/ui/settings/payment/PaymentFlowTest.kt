/*
 * Adds payment cards from the account settings and checks both the card list and the server's
 * paymentMethods table. openAddCard reaches the add form and asserts the starting count of one
 * card. save fills the form and submits it. A refused card must show its reason in txt_error and
 * leave nothing stored.
 */
package io.moj.mobile.android.motion.ui.settings.payment

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.home.navdrawer.NavigationItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaymentFlowTest {

    /** From the drawer's account settings, the payment row opens the cards; the add form is shown. */
    private fun openAddCard(backend: Backend): Activity {
        val settings = AppDriver.drawer(AppDriver.signIn(backend), NavigationItem.ACCOUNT)
        AppDriver.settle(4)
        AppDriver.click(settings, R.id.container_payment)
        val payment = AppDriver.open(AppDriver.nextScreen()!!)
        AppDriver.settle(4)
        // The account starts with one payment method, so a successful add must raise the count to
        // 2.
        assertEquals(1, payment.findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount)
        AppDriver.click(payment, R.id.btn_add_payment_method)
        AppDriver.settle(2)
        return payment
    }

    /**
     * Only the number and the expiry vary; the CVC and holder name are fixed, and a longer settle
     * follows the tap on save.
     */
    private fun save(payment: Activity, number: String, expiry: String) {
        AppDriver.type(payment, R.id.input_card_number, number)
        AppDriver.type(payment, R.id.input_expiry, expiry)
        AppDriver.type(payment, R.id.input_cvc, "123")
        AppDriver.type(payment, R.id.input_holder_name, "Ada Lovelace")
        AppDriver.click(payment, R.id.btn_save)
        AppDriver.settle(6)
    }

    /** Ada adds card 4111 1111 1111 1111; the list shows it and the server holds it. */
    @Test
    fun addCard() {
        val backend = Backend.start()
        val payment = openAddCard(backend)
        save(payment, "4111 1111 1111 1111", "09/29")
        assertEquals(2, payment.findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount)
        val held = backend.table("paymentMethods")
        // The typed number must yield the VISA brand and its last four digits, and the new card
        // must not become the default; the expiry is expected as a plain month and a four-digit
        // year.
        assertTrue(held, held.contains("\"brand\":\"VISA\",\"last4\":\"1111\",\"expiryMonth\":9,\"expiryYear\":2029,\"holderName\":\"Ada Lovelace\",\"isDefault\":false"))
    }

    /** The service's objections show under the form and nothing is stored: a number failing its check, then a past expiry. */
    @Test
    fun refusedCardsShowWhy() {
        val backend = Backend.start()
        val payment = openAddCard(backend)
        val error = payment.findViewById<TextView>(R.id.txt_error)
        // This number differs from the accepted one only in its last digit.
        save(payment, "4111 1111 1111 1112", "09/29")
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals("The card number is invalid.", error.text.toString())
        // The same form is filled in again, and the error view now has to show the expiry
        // objection instead.
        save(payment, "4111 1111 1111 1111", "01/20")
        assertEquals("The card has expired.", error.text.toString())
        assertTrue(!backend.table("paymentMethods").contains("1111"))
    }
}
