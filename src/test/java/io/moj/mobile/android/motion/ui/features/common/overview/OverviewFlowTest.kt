package io.moj.mobile.android.motion.ui.features.common.overview

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.features.vehicles.overview.wifi.SettingsWifiFragment
import io.moj.mobile.android.motion.ui.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OverviewFlowTest {

    private fun tiles(home: FragmentActivity, vehicleId: String, deviceId: String): List<String> {
        home.supportFragmentManager.beginTransaction()
            .replace(R.id.container_content, OverviewFragment.newInstance(vehicleId, deviceId), OverviewFragment.TAG).commitNow()
        AppDriver.settle(4)
        val list = home.supportFragmentManager.findFragmentByTag(OverviewFragment.TAG)!!.requireView()
            .findViewById<RecyclerView>(R.id.car_overview_menu)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 5000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.item_decorated_title).text.toString() }
    }

    /** D1: the overview of a signed-in user's car lists its status tiles; a tile opens its screen. */
    @Test
    fun overviewListsStatusTilesThatOpenTheirScreens() {
        val home = AppDriver.signIn(Backend.start()) as FragmentActivity
        assertEquals(listOf("Hotspot", "Battery", "Diagnostics", "Fuel", "Recalls"), tiles(home, "v-civic", "m-101").take(5))
        val wifi = AppDriver.overviewTile(home, "v-civic", "m-101", "Hotspot")
        assertEquals(SettingsActivity::class.java, wifi.javaClass)
        assertEquals(SettingsWifiFragment::class.java.name, wifi.intent.getStringExtra(SettingsActivity.EXTRA_FRAGMENT_NAME))
    }

    /** The hotspot tile shows only for a device that reports a Wi-Fi radio. */
    @Test
    fun hotspotTileNeedsADeviceWithWifi() {
        val home = AppDriver.signIn(Backend.start()) as FragmentActivity
        assertEquals(false, "Hotspot" in tiles(home, "v-f150", "m-102"))
    }
}
