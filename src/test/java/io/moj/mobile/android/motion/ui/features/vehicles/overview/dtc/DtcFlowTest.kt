/*
 * Drives the diagnostics flow for one chosen vehicle. The test picks the vehicle, opens the
 * Diagnostics tile and checks and clicks the first trouble-code row to reach its detail. It then
 * clicks that row's ignore button and reads the flag back from the backend's vehicles table. Last,
 * it invokes the list fragment's help item directly.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.overview.dtc

import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.ui.settings.SettingsDriver
import io.moj.mobile.android.motion.ui.features.vehicles.overview.help.IssuesHelpFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class DtcFlowTest {

    /** The truck's diagnostics list its trouble code, whose detail shows its coverage; ignoring it is stored on the server; help opens. */
    @Test
    fun troubleCodeIsListedAndIgnored() {
        val backend = Backend.start()
        // Written before SettingsDriver.home builds the home screen, so the tile opens for this
        // vehicle and the detail reads its name.
        Preference.SELECTED_ASSET.setValue(AppDriver.app, "v-f150") // she last looked at her truck
        val home = SettingsDriver.home(backend)
        val screen = AppDriver.overviewTile(home, "Diagnostics") as FragmentActivity
        AppDriver.settle(4)
        val list = screen.findViewById<RecyclerView>(R.id.recycler)
        // Robolectric does not lay out the RecyclerView by itself, so it is measured and laid out
        // here; without this, getChildAt(0) has no row.
        list.measure(0, 0); list.layout(0, 0, 1080, 3000)
        val row = list.getChildAt(0)
        assertEquals("P0420", row.findViewById<TextView>(R.id.txt_dtc_code).text.toString())
        row.performClick() // its detail shows whether the repair may be covered
        val detail = AppDriver.open(AppDriver.nextScreen()!!)
        AppDriver.settle(2)
        assertEquals("Work Truck: P0420", detail.findViewById<TextView>(R.id.txt_help_detail).text.toString())
        row.findViewById<TextView>(R.id.btn_dtc_ignore).performClick()
        AppDriver.settle(4)
        // The vehicles table is JSON keyed by vehicle id; the first DiagnosticCodes entry is the
        // code just ignored.
        val code = JsonParser.parseString(backend.table("vehicles")).asJsonObject["v-f150"].asJsonObject["DiagnosticCodes"].asJsonArray[0].asJsonObject
        assertTrue(code["Ignored"].asBoolean)

        // The menu item goes straight to onOptionsItemSelected, without a toolbar click.
        screen.supportFragmentManager.fragments.first { it is DtcListFragment }.onOptionsItemSelected(RoboMenuItem(R.id.help_menu_item))
        AppDriver.settle(2)
        assertTrue(screen.supportFragmentManager.fragments.any { it is IssuesHelpFragment })
    }
}
