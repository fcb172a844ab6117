/*
 * Signs in with the tutorial marked seen and opens the repairs entry from home's services tab. It
 * checks the shop names, in order, against the backend's four shops. Clicking the first shop
 * replaces the content fragment in the same activity. The test then reads that details fragment's
 * title, list size and pager page count.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.repairpal

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.AppDriver.rows
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.ui.features.vehicles.repairpal.details.RepairpalServiceDetailsFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepairpalFlowTest {

    /** From home's services tab Ada opens repairs, sees the shops near her car and one shop's details and cards. */
    @Test
    fun findRepairShop() {
        // Set before sign-in so that home is ready once settled.
        Preference.tutorialIsShown(AppDriver.app)
        val home = AppDriver.signIn(Backend.start()) as FragmentActivity
        AppDriver.settle(10)
        val tile = home.getString(R.string.repairs_and_maintenance)
        // The row is found by its localized name rather than by position, so the order of services
        // does not matter.
        rows(AppDriver.servicesTab(home)).first { it.findViewById<TextView>(R.id.txt_service_name).text == tile }.performClick()

        val repairs = AppDriver.open(AppDriver.nextScreen()!!) as FragmentActivity
        AppDriver.settle(6)
        val shops = rows(repairs.findViewById(R.id.recycler))
        assertEquals(listOf("Downtown Auto Care", "Mount Pleasant Motors", "Kitsilano Garage", "Burnaby Truck & Auto"),
            shops.map { it.findViewById<TextView>(R.id.txt_title).text.toString() })
        shops[0].performClick()
        AppDriver.settle(4)
        // The details fragment is found by its container id; the cast fails if another fragment
        // holds that container.
        val details = repairs.supportFragmentManager.findFragmentById(R.id.container_content) as RepairpalServiceDetailsFragment
        val root = details.requireView()
        assertEquals("Downtown Auto Care", root.findViewById<TextView>(R.id.txt_title).text.toString())
        // The backend's data for this shop gives three list entries and one pager page.
        assertEquals(3, root.findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount)
        assertEquals(1, root.findViewById<ViewPager>(R.id.pager).adapter!!.count)
    }
}
