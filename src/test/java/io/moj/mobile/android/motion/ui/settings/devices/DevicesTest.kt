/*
 * Checks the drawer's devices entry. A vehicle's row leads to its device settings, which show the
 * device's IMEI, and the find button swaps in a map fragment, all within the same activity.
 */
package io.moj.mobile.android.motion.ui.settings.devices

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.settings.SettingsDriver
import io.moj.mobile.android.motion.ui.home.navdrawer.NavigationItem
import io.moj.mobile.android.motion.ui.settings.SettingsDriver.press
import io.moj.mobile.android.motion.ui.settings.devices.map.DeviceMapFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DevicesTest {

    private fun rows(screen: android.app.Activity): List<View> {
        val recycler = screen.findViewById<RecyclerView>(R.id.recycler)
        // Laying the list out in a fixed 1080 by 3000 box creates the row views that fit; rows
        // below that height would not be returned.
        recycler.measure(0, 0); recycler.layout(0, 0, 1080, 3000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** The drawer's devices list; a vehicle's device settings show its IMEI and find it on the map. */
    @Test
    fun deviceSettingsAndMap() {
        val screen = AppDriver.drawer(SettingsDriver.home(Backend.start()), NavigationItem.DEVICES)
        AppDriver.settle(4)
        val civic = rows(screen).first { text(it, R.id.txt_title) == "Blue Civic" }
        // The row's first option button opens the device settings in this same activity, so screen
        // is still the one searched next.
        civic.findViewById<View>(R.id.btn_option_one).performClick()
        AppDriver.settle(4)
        assertEquals("356938035643809", text(screen.findViewById(R.id.container_imei), R.id.txt_subtitle))

        AppDriver.click(screen, R.id.btn_find_device)
        AppDriver.settle(4)
        // The map is shown by replacing the fragment in container_content, which is why the check
        // looks there.
        assertTrue((screen as FragmentActivity).supportFragmentManager.findFragmentById(R.id.container_content) is DeviceMapFragment)
    }
}
