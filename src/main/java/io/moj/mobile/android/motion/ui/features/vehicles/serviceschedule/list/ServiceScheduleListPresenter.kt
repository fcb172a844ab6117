/*
 * Wires the fragment's RecyclerView to a ServiceScheduleListAdapter and lets callers read or
 * replace the adapter's interval list; row clicks go to the listener passed in, which the fragment
 * supplies as itself.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.serviceschedule.list

import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.ServiceInterval

class ServiceScheduleListPresenter(
    root: View,
    listener: ServiceScheduleListAdapter.Listener
) {

    private val recyclerView: RecyclerView = root.findViewById(R.id.service_schedule_recycler_view)
    private val adapter = ServiceScheduleListAdapter(listener)

    init {
        with(recyclerView) {
            adapter = this@ServiceScheduleListPresenter.adapter
            val llm = LinearLayoutManager(root.context)
            layoutManager = llm
            // The divider follows the layout manager's orientation, vertical by default, so lines
            // separate stacked rows.
            addItemDecoration(
                DividerItemDecoration(context, llm.orientation)
            )
        }
    }

    fun getServiceIntervals(): List<ServiceInterval> {
        return adapter.serviceIntervals
    }

    /**
     * Replaces the whole list held by the adapter; the fragment passes intervals already filtered
     * for its tab.
     */
    fun setServiceIntervals(serviceIntervals: List<ServiceInterval>) {
        adapter.serviceIntervals = serviceIntervals
    }
}
