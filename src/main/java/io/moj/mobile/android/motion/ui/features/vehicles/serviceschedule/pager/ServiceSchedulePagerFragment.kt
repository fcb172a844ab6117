/*
 * Hosts the upcoming and completed service schedule tabs for one vehicle in a ViewPager linked to
 * a TabLayout, reading the vehicle id from its arguments under the key ARG_VEHICLE_ID.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.serviceschedule.pager

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import io.moj.mobile.android.motion.R
import io.moj.mobile.module.utility.android.extension.string

class ServiceSchedulePagerFragment : Fragment() {

    private val vehicleId: String by lazy { arguments.string("ARG_VEHICLE_ID") }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_service_schedule_pager, container, false)

        run {
            val pager = view.findViewById<ViewPager>(R.id.service_schedule_view_pager)
            // The child fragment manager ties the tab fragments to this fragment's lifecycle
            // rather than the activity's.
            pager.adapter = ServiceSchedulePagerAdapter(childFragmentManager, view.context, vehicleId)
            val tabLayout = view.findViewById<TabLayout>(R.id.service_schedule_tab_layout)
            // Builds one tab per pager page, titled from getPageTitle, and keeps tab selection and
            // swiping in step.
            tabLayout.setupWithViewPager(pager)
        }
        return view
    }

}
