package io.moj.mobile.android.motion.ui.features.vehicles.timeline

import android.view.View
import android.widget.TextView
import com.google.gson.JsonParser
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.settings.SettingsDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimelineFlowTest {

    private fun tripTags(backend: Backend, tripId: String) =
        JsonParser.parseString(backend.table("trips")).asJsonObject[tripId].asJsonObject["Tags"].asJsonArray.map { it.asString }

    /**
     * The Civic's timeline shows the server's events and trips, newest first; tapping a
     * trip's business mark tags it as business on the server.
     */
    @Test
    fun timelineListsTripsAndTagsOneAsBusiness() {
        val backend = Backend.start()
        val list = AppDriver.timeline(SettingsDriver.home(backend))
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        val titles = rows.mapNotNull { it.findViewById<TextView>(R.id.txt_event_title)?.text?.toString() }
        assertEquals(listOf("Fuel low alert", "Trip completed"), titles.take(2))
        val trip = rows.first { it.findViewById<View>(R.id.container_business_mark) != null }
        assertEquals("800 Robson St, Vancouver, BC", trip.findViewById<TextView>(R.id.from_place).text.toString())

        trip.findViewById<View>(R.id.container_business_mark).performClick()
        AppDriver.settle(4)
        assertEquals(listOf("business"), tripTags(backend, "t-102"))
    }

    /** The timeline comes a page at a time: once the list reaches the end of one, the older items follow. */
    @Test
    fun olderItemsFollowOnePageAtATime() {
        val backend = Backend.start()
        val day = 24 * 3600 * 1000L
        for (n in 1..30) backend.addActivity("""{"Id":"old-$n","OwnerId":"u-ada","Type":"LowFuel","Name":"Low fuel",
            "Summary":"","Published":${System.currentTimeMillis() - n * day},"Target":{"Id":"v-civic","Type":"Vehicle"}}""")
        val list = AppDriver.timeline(SettingsDriver.home(backend))
        fun alerts() = (0 until list.childCount).count { list.getChildAt(it).findViewById<TextView>(R.id.txt_event_title)?.text == "Fuel low alert" }
        assertTrue(alerts() < 31) // a page of 20 items
        repeat(20) { if (alerts() < 31) { AppDriver.settle(1); AppDriver.layOut(list) } }
        assertEquals(31, alerts()) // the seed's alert and the 30 older ones
    }
}
