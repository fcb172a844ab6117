package io.moj.mobile.android.motion.ui.debug

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.ui.home.navdrawer.NavigationItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DebugNetworkTest {

    private fun RecyclerView.rows(): List<View> {
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 20000)
        return (0 until childCount).map { getChildAt(it) }
    }

    private fun RecyclerView.names() = rows().map { it.findViewById<TextView>(R.id.txt_debug_callback_name).text.toString() }

    /** With debug info on, the drawer's Network entry lists the requests the app logged; a call's rows can be hidden. */
    @Test
    fun networkLogFromDrawer() {
        // The entry shows only once debug info is switched on.
        assertFalse(NavigationItem.NETWORK in NavigationItem.getNavigationItems(AppDriver.app))
        Preference.SHOW_DEBUG_INFO.setValue(AppDriver.app, true)
        val home = AppDriver.signIn(Backend.start())
        AppDriver.settle(4)
        val debug = AppDriver.drawer(home, NavigationItem.NETWORK)
        AppDriver.settle(2)

        val list = debug.findViewById<RecyclerView>(R.id.recycler_debug_network)
        val names = list.names()
        // The drawer's lookup of the marketing consent, logged by its callback.
        assertTrue("Navigation\nGetStringStorage" in names)
        val banner = debug.findViewById<TextView>(R.id.txt_debug_filter)
        assertEquals(debug.getString(R.string.debug_long_press_to_hide), banner.text)

        // A long press on a row hides every entry of that call; a long press on the banner shows them again.
        val hidden = names.first()
        list.rows().first().findViewById<View>(R.id.txt_debug_title).performLongClick()
        assertFalse(list.names().contains(hidden))
        assertEquals(debug.getString(R.string.debug_long_press_clear_filter), banner.text)
        banner.performLongClick()
        assertEquals(names.size, list.names().size)
    }
}
