/*
 * Supplies exactly two pages for one vehicle, Upcoming at position 0 and Completed at position 1,
 * with tab titles taken from each page's Type.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.serviceschedule.pager

import android.content.Context
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import io.moj.mobile.android.motion.ui.features.vehicles.serviceschedule.list.ServiceScheduleListFragment

class ServiceSchedulePagerAdapter(fm: FragmentManager, val context: Context, val vehicleId: String) : FragmentPagerAdapter(fm) {
    /**
     * Created once on first access and reused, so getItem hands back the same instance for a
     * position each time.
     */
    private val pages: List<ServiceScheduleListFragment> by lazy { listOf(ServiceScheduleListFragment.newInstance(ServiceScheduleListFragment.Type.UPCOMING, vehicleId), ServiceScheduleListFragment.newInstance(ServiceScheduleListFragment.Type.COMPLETED, vehicleId)) }

    override fun getItem(position: Int): ServiceScheduleListFragment =
            pages[position]

    override fun getCount(): Int {
        return pages.size
    }

    override fun getPageTitle(position: Int): CharSequence =
            context.getString(pages[position].type.titleRes)
}
