package io.moj.mobile.android.motion.ui.features.vehicles.overview.fuel

import android.widget.TextView
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.settings.SettingsDriver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FuelFlowTest {

    /** D4: the fuel tile shows the gauge and the fuel the server estimates is left (12% of 50 l, in gallons). */
    @Test
    fun fuelShowsLevelAndEstimate() {
        val home = SettingsDriver.home(Backend.start())
        val screen = AppDriver.overviewTile(home, "Fuel")
        AppDriver.settle(6)
        val metric = screen.findViewById<android.view.View>(R.id.layout_item_metric)
        assertEquals("1.6", metric.findViewById<TextView>(R.id.txt_value).text.toString())
    }
}
