package io.moj.mobile.android.motion.ui.features.vehicles.overview.fuel

import android.view.View
import android.widget.TextView
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.settings.SettingsDriver
import io.moj.mobile.android.motion.ui.shared.NotificationSound
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FuelFlowTest {

    /**
     * The fuel tile shows the gauge and the fuel the server estimates is left (12% of 50 l, in gallons);
     * its low fuel alert, right after sign-in, shows the server's setting once loaded, each sound once, and
     * its switch turned off reaches the server.
     */
    @Test
    fun fuelShowsLevelAndEstimate() {
        val backend = Backend.start()
        val home = SettingsDriver.home(backend)
        val screen = AppDriver.overviewTile(home, "Fuel")
        AppDriver.settle(6)
        val metric = screen.findViewById<View>(R.id.layout_item_metric)
        assertEquals("1.6", metric.findViewById<TextView>(R.id.txt_value).text.toString())

        AppDriver.click(screen, R.id.container_low_fuel_alert)
        AppDriver.settle(6)
        val alert = screen.findViewById<View>(R.id.container_master_switch)
        assertEquals("On", alert.findViewById<TextView>(R.id.txt_title).text.toString())
        assertEquals(NotificationSound.values().map { screen.getString(it.nameResId) },
            AppDriver.rows(screen.findViewById(R.id.recycler)).map { it.findViewById<TextView>(R.id.txt_title).text.toString() })
        alert.findViewById<View>(R.id.switch_value).performClick()
        AppDriver.settle(4)
        assertTrue(backend.table("notificationSettings").contains("\"EnableLowFuelActivity\":false"))
    }
}
