/*
 * Opens notification detail screens from the vehicle timeline tab and checks what they show. The
 * backend is seeded with a geofence-entry event and a recall event for the same vehicle. The
 * timeline fragment is found, and its list is laid out, and the row carrying a given summary is
 * tapped. The resulting intent is opened and asserted to be a NotificationDetailActivity. views
 * and texts flatten a view tree so that any shown text can be matched.
 */
package io.moj.mobile.android.motion.ui.settings.notifications.details

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.ui.features.vehicles.timeline.CarTimelineFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.AppDriver.fragments
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.settings.SettingsDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationDetailTest {

    /**
     * Flattens a view tree depth first: the root, then each child's subtree in child order.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun texts(view: View) = views(view).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Events on the timeline open their detail screens with their data: low fuel (whose button finds
     * gas nearby), a geofence entered and a recall.
     */
    @Test
    fun lowFuelDetail() {
        val backend = Backend.start()
        // JSON fields shared by both seeded events, giving them the same owner and vehicle target
        // and a publish time one minute before now.
        val civic = """"OwnerId":"u-ada","Published":${System.currentTimeMillis() - 60_000},"Target":{"Id":"v-civic","Type":"Vehicle"}"""
        backend.addActivity("""{"Id":"a-geo",$civic,"Type":"EnteredGeofence","Name":"Entered","Summary":"Blue Civic entered Home",
            "Actor":{"Lat":49.28,"Lng":-123.12},"Location":{"Name":"Home","Lat":49.28,"Lng":-123.12,"Radius":{"BaseValue":200}}}""")
        backend.addActivity("""{"Id":"a-recall",$civic,"Type":"Recall","Name":"Recall","Summary":"Blue Civic has a recall",
            "Object":{"Name":"19V-500","Summary":"The airbag may not deploy"}}""")
        val home = SettingsDriver.home(backend)
        home.findViewById<BottomNavigationView>(R.id.layout_tabs).selectedItemId = R.id.action_timeline
        AppDriver.settle(6)
        // The timeline fragment is found by its type among all fragments, and its list is the
        // first RecyclerView in its view tree.
        val timeline = fragments((home as FragmentActivity).supportFragmentManager).first { it is CarTimelineFragment }
        val recycler = views(timeline.requireView()).filterIsInstance<RecyclerView>().first()
        fun detail(summary: String): Activity {
            // The list is laid out again on every call, 5000 pixels tall, so that more rows are
            // bound than with a 3000 box; a row is chosen when any of its TextViews equals the
            // summary.
            recycler.measure(0, 0); recycler.layout(0, 0, 1080, 5000)
            (0 until recycler.childCount).map { recycler.getChildAt(it) }.first { summary in texts(it) }.performClick()
            return AppDriver.open(AppDriver.nextScreen()!!).also { assertEquals(NotificationDetailActivity::class.java, it.javaClass) }
        }

        // No low-fuel event is added above, so this row comes from the Backend's own data.
        val detail = detail("Blue Civic is low on fuel")
        assertEquals("Blue Civic is low on fuel", detail.findViewById<TextView>(R.id.txt_body).text.toString())
        // The right-hand bottom button is found by its view tag; the check only asserts that it
        // requested some next screen.
        detail.window.decorView.findViewWithTag<View>("BottomViewPresenter.right").performClick()
        assertNotNull(AppDriver.nextScreen())

        // The seeded geofence event carries Entered as its name and Home as its location's name;
        // the detail must show the text Entered Home.
        assertTrue("Entered Home" in texts(detail("Blue Civic entered Home").window.decorView))
        assertTrue(texts(detail("Blue Civic has a recall").window.decorView).containsAll(listOf("19V-500", "The airbag may not deploy")))
    }
}
