/*
 * Signs in and opens the maintenance tile, which lists two intervals. Clicking the first shows its
 * condition on the same screen, and the completed action opens a confirm screen with the mileage
 * prefilled. The test clears the mileage to check that confirming is blocked, restores it and
 * confirms. The server must then hold the intervals in order.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.serviceschedule

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.AppDriver.rows
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.preferences.Preference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServiceScheduleFlowTest {

    /** From the overview's maintenance item Ada opens the schedule, the next interval's details, and confirms it done. */
    @Test
    fun confirmServiceDone() {
        val backend = Backend.start()
        Preference.tutorialIsShown(AppDriver.app)
        val home = AppDriver.signIn(backend) as FragmentActivity
        AppDriver.settle(10)
        // The tile is found by its localized title string.
        val schedule = AppDriver.overviewTile(home, home.getString(R.string.vehicle_overview_dashboard_item_maintenance))
        AppDriver.settle(6)
        val list = schedule.findViewById<RecyclerView>(R.id.service_schedule_recycler_view)
        assertEquals(2, list.adapter!!.itemCount)
        rows(list)[0].performClick()
        AppDriver.settle(6)
        assertEquals("30000 mile service", schedule.findViewById<TextView>(R.id.service_condition).text.toString())
        AppDriver.click(schedule, R.id.container_completed)
        val confirm = AppDriver.open(AppDriver.nextScreen()!!)
        AppDriver.settle(4)
        val distance = confirm.findViewById<TextView>(R.id.input_distance)
        assertEquals("24,986", distance.text.toString())
        // The confirm button has no id here; it is found by tag inside the bottom container.
        val done = confirm.findViewById<View>(R.id.bottom_container).findViewWithTag<View>("BottomViewPresenter.right")
        // An empty mileage must disable confirming; the same prefilled value is put back before
        // the click.
        distance.text = ""
        assertFalse("a cleared mileage can't be confirmed", done.isEnabled)
        distance.text = "24,986"
        done.performClick()
        AppDriver.settle(6)
        assertTrue(confirm.isFinishing)
        // Compared as exact JSON text: the confirmed 30000 interval must follow 5000 and 15000 for
        // v-civic.
        assertEquals("{\"v-civic\":[5000,15000,30000]}", backend.table("completedServiceIntervals"))
    }
}
