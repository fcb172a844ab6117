package io.moj.mobile.android.motion.ui.features.vehicles.tripDetails

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.shared.ProgressDialogFragment
import io.moj.mobile.android.motion.ui.settings.SettingsDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TripDetailsFlowTest {

    /**
     * Tapping a trip in the timeline opens its details: route ends, distance, duration and driver
     * score; its menu toggle tags it as a business trip.
     */
    @Test
    fun tripFromTheTimelineShowsItsDetails() {
        val list = AppDriver.timeline(SettingsDriver.home(Backend.start()))
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<View>(R.id.container_business_mark) != null }.performClick()
        val details = AppDriver.open(AppDriver.nextScreen()!!)
        AppDriver.settle(6)
        fun text(id: Int) = details.findViewById<TextView>(id).text.toString()
        assertEquals("800 Robson St, Vancouver, BC", text(R.id.tvStartingAddress))
        assertEquals("Kensington Park, Vancouver, BC", text(R.id.tvEndAddress))
        assertEquals("5.22", text(R.id.tvDistanceValue))
        assertEquals("1:35", text(R.id.tvDurationValue)) // 95 min, with "(h:mm)" in its label
        assertEquals("91", text(R.id.tvDriverScoreValue))
        // The tag is sent under a progress dialog, which goes once the toggle has switched
        val menu = shadowOf(details).optionsMenu
        val fm = (details as FragmentActivity).supportFragmentManager
        menu.findItem(R.id.biz_expense_off).actionView!!.performClick()
        fm.executePendingTransactions()
        assertTrue(AppDriver.fragments(fm).any { it is ProgressDialogFragment })
        AppDriver.settle(4)
        assertTrue(menu.findItem(R.id.biz_expense_on).isVisible)
        assertTrue(AppDriver.fragments(fm).none { it is ProgressDialogFragment })
    }
}
