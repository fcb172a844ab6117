/*
 * Concrete overview presenter that shows the menu as a three-column grid and fills it only when
 * the asset is a vehicle. The vehicle path and the cleanup path both keep the status title and
 * separator line hidden.
 */
package io.moj.mobile.android.motion.ui.features.common.overview

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.Device
import io.moj.mobile.android.motion.data.model.ServiceSchedule

/**
 * Concreate implementation of OverViewPresenter class
 */
class OverviewPresenterImpl constructor(val root: View, overviewMenuListener: OverviewPresenter.OnOverviewMenuListener) : OverviewPresenter(root, overviewMenuListener) {

    /**
     * The adapter receives this presenter, which is the AdapterView.OnItemClickListener whose
     * onItemClick forwards taps to the menu listener.
     */
    private val adapter: OverviewAdapterImpl = OverviewAdapterImpl(root.context, this)
    private val layoutManager: GridLayoutManager = GridLayoutManager(root.context, 3)
    private val statusTextView = root.findViewById<TextView>(R.id.overview_status_title)
    private val overviewLine = root.findViewById<View>(R.id.line_overview)
    override fun getAdapter() = adapter
    override fun getLayoutManager() = layoutManager

    override fun setData(asset: Asset?, device: Device?, serviceSchedule: ServiceSchedule?) {
        // A null or non-vehicle asset falls through to cleanupOverview, which hides the list and
        // clears the adapter instead of showing stale data.
        if (asset != null && asset.isVehicle) {
            // Hide the status title and the line
            overviewLine.visibility = View.GONE
            statusTextView.visibility = View.GONE
            super.setData(asset, device, serviceSchedule)

        } else {
            cleanupOverview()
        }
    }

    override fun cleanupOverview() {
        super.cleanupOverview()
        statusTextView.visibility = View.GONE
        overviewLine.visibility = View.GONE
    }


    /**
     * This block comes after the property initializers above, so the adapter and layout manager
     * are already built when attached here.
     */
    init {
        recyclerView.adapter = adapter
        recyclerView.layoutManager = layoutManager
    }
}
