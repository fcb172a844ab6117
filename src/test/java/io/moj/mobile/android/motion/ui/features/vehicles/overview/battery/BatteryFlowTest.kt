/*
 * Runs the app under Robolectric against a started Backend, opens the overview's Battery tile from
 * the signed-in home screen, and checks two things: the current-voltage text and the number of
 * points in the chart's first data set.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.overview.battery

import android.widget.TextView
import com.github.mikephil.charting.charts.LineChart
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
class BatteryFlowTest {

    /** The battery tile shows the current voltage and charts the server's daily readings. */
    @Test
    fun batteryDetailChartsDailyVoltage() {
        val home = SettingsDriver.home(Backend.start())
        val screen = AppDriver.overviewTile(home, "Battery")
        AppDriver.settle(6)
        val chart = screen.findViewById<LineChart>(R.id.chart_battery)
        assertTrue(screen.findViewById<TextView>(R.id.txt_battery_current).text.contains("12.6"))
        // chart.data is null until the chart has been given data, so the !! fails with a
        // NullPointerException rather than an assertion if loading has not finished.
        assertEquals(15, chart.data!!.getDataSetByIndex(0).entryCount)
    }
}
