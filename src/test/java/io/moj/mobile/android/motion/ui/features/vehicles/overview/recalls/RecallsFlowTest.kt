/*
 * Opens the Recalls tile from home and expects exactly one recall whose campaign text contains the
 * given number. It then invokes the list fragment's help menu item and expects the help fragment
 * to be added.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.overview.recalls

import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.settings.SettingsDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class RecallsFlowTest {

    /** The Civic's recalls tile lists the server's recall of its VIN; help opens. */
    @Test
    fun recallsOfTheVinAreListed() {
        val home = SettingsDriver.home(Backend.start())
        val screen = AppDriver.overviewTile(home, "Recalls") as FragmentActivity
        AppDriver.settle(6)
        val list = screen.findViewById<RecyclerView>(R.id.recycler)
        // The list is measured and laid out by hand so that getChildAt(0) returns a bound row.
        list.measure(0, 0); list.layout(0, 0, 1080, 3000)
        assertEquals(1, list.adapter!!.itemCount)
        assertTrue(list.getChildAt(0).findViewById<TextView>(R.id.txt_recall_campaign).text.contains("19V-182"))

        // The fragment is found by type among the activity's fragments, and its options handler is
        // called directly.
        screen.supportFragmentManager.fragments.first { it is RecallsListFragment }.onOptionsItemSelected(RoboMenuItem(R.id.help_menu_item))
        AppDriver.settle(2)
        assertTrue(screen.supportFragmentManager.fragments.any { it is RecallsHelpFragment })
    }
}
