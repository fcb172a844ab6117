package io.moj.mobile.android.motion.ui.features.common.overview

import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.ui.features.vehicles.overview.wifi.SettingsWifiFragment
import io.moj.mobile.android.motion.ui.settings.SettingsActivity
import io.moj.mobile.android.motion.ui.settings.SettingsDriver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OverviewFlowTest {

    private fun tiles(home: FragmentActivity): List<String> {
        val list = AppDriver.overview(home)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.item_decorated_title).text.toString() }
    }

    /** The overview of a signed-in user's car lists its status tiles; a tile opens its screen. The car's VIN is fetched once. */
    @Test
    fun overviewListsStatusTilesThatOpenTheirScreens() {
        val backend = Backend.start()
        val home = SettingsDriver.home(backend) as FragmentActivity
        assertEquals(listOf("Hotspot", "Battery", "Diagnostics", "Fuel", "Recalls"), tiles(home).take(5))
        AppDriver.settle(3)
        assertEquals(1, backend.takeRequests().count { it.endsWith("/vehicles/v-civic/vin") })
        val wifi = AppDriver.overviewTile(home, "Hotspot")
        assertEquals(SettingsActivity::class.java, wifi.javaClass)
        assertEquals(SettingsWifiFragment::class.java.name, wifi.intent.getStringExtra(SettingsActivity.EXTRA_FRAGMENT_NAME))
    }

    /** The hotspot tile shows only for a device that reports a Wi-Fi radio (the truck's, last selected, doesn't). */
    @Test
    fun hotspotTileNeedsADeviceWithWifi() {
        Preference.SELECTED_ASSET.setValue(AppDriver.app, "v-f150")
        val home = SettingsDriver.home(Backend.start()) as FragmentActivity
        assertEquals(false, "Hotspot" in tiles(home))
    }
}
