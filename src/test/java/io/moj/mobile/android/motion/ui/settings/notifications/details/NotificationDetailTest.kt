package io.moj.mobile.android.motion.ui.settings.notifications.details

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.ui.features.vehicles.timeline.CarTimelineFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.AppDriver.fragments
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.settings.SettingsDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationDetailTest {

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun texts(view: View) = views(view).filterIsInstance<TextView>().map { it.text.toString() }

    /** G8: a low-fuel event on the timeline opens its detail screen, whose button finds gas nearby. */
    @Test
    fun lowFuelDetail() {
        val home = SettingsDriver.home(Backend.start())
        home.findViewById<BottomNavigationView>(R.id.layout_tabs).selectedItemId = R.id.action_timeline
        AppDriver.settle(6)
        val timeline = fragments((home as FragmentActivity).supportFragmentManager).first { it is CarTimelineFragment }
        val recycler = views(timeline.requireView()).filterIsInstance<RecyclerView>().first()
        recycler.measure(0, 0); recycler.layout(0, 0, 1080, 5000)
        (0 until recycler.childCount).map { recycler.getChildAt(it) }.first { "Blue Civic is low on fuel" in texts(it) }.performClick()

        val detail = AppDriver.open(AppDriver.nextScreen()!!)
        assertEquals(NotificationDetailActivity::class.java, detail.javaClass)
        assertEquals("Blue Civic is low on fuel", detail.findViewById<TextView>(R.id.txt_body).text.toString())
        detail.window.decorView.findViewWithTag<View>("BottomViewPresenter.right").performClick()
        assertNotNull(AppDriver.nextScreen())
    }
}
