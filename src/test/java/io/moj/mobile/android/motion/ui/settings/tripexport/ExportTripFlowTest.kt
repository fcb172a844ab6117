/*
 * Runs the account settings' trip export against a local Backend: open the export section, choose
 * CSV, settle, then read what the backend mailed or which dialog the app showed. One test uses the
 * seeded signed-in user and checks the newest outbox line. The other creates a user with no
 * vehicles and checks that no report line was sent and that the latest dialog carries the refusal
 * text.
 */
package io.moj.mobile.android.motion.ui.settings.tripexport

import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.home.navdrawer.NavigationItem
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ExportTripFlowTest {

    /** From account settings Ada sends her trips as CSV; the server mails the report to her. */
    @Test
    fun tripsAreExportedAsCsv() {
        val backend = Backend.start()
        val settings = AppDriver.drawer(AppDriver.signIn(backend), NavigationItem.ACCOUNT)
        AppDriver.click(settings, R.id.container_trip_export)
        AppDriver.settle(4)
        AppDriver.click(settings, R.id.container_csv)
        AppDriver.settle(4)
        // The expected line names the format, the seeded account's two trips and its unit. last()
        // means only the newest outbox message is compared.
        assertEquals("To ada@example.com: your trip report (csv, 2 trips, imperial)", backend.outbox().last())
    }

    /** A user without vehicles is refused by the server: the app says there is nothing to export. */
    @Test
    fun nothingToExportIsRefused() {
        val backend = Backend.start()
        backend.createUser("cy@example.com", "Cycle2024!", "+16045550199")
        // Sign-in takes the phone as ten digits, although createUser received it with the +1
        // prefix.
        val settings = AppDriver.drawer(AppDriver.signIn(backend, "6045550199", "Cycle2024!"), NavigationItem.ACCOUNT)
        AppDriver.click(settings, R.id.container_trip_export)
        AppDriver.settle(4)
        AppDriver.click(settings, R.id.container_csv)
        AppDriver.settle(4)
        assertEquals(0, backend.outbox().count { it.contains("trip report") })
        assertEquals("There are no trips to export.",
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
    }
}
