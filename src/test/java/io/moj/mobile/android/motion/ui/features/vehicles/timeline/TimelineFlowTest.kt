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
     * E1 and E3: the Civic's timeline shows the server's events and trips, newest first; tapping a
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
}
