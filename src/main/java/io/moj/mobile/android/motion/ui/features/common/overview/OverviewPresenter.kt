/*
 * Base presenter that drives the overview menu list found under the root view, while subclasses
 * supply the adapter and layout manager. Data flows in through setData and setVinRecord to the
 * adapter. Item clicks flow out as the item's intent to the menu listener, and cleanupOverview
 * hides and empties the list.
 */
package io.moj.mobile.android.motion.ui.features.common.overview

import android.content.Intent
import android.view.View
import android.widget.AdapterView
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.Device
import io.moj.mobile.android.motion.data.model.ServiceSchedule
import io.moj.mobile.android.motion.data.model.vehicles.VinRecord

/**
 * * Base presenter of the overview menu
 */
abstract class OverviewPresenter constructor(root: View, private val overviewMenuListener: OnOverviewMenuListener) : AdapterView.OnItemClickListener {
    abstract fun getAdapter(): OverviewAdapter?
    abstract fun getLayoutManager(): RecyclerView.LayoutManager
    /**
     * Looked up in the base constructor, so it already exists when subclass property initializers
     * and init blocks run.
     */
    protected val recyclerView: RecyclerView = root.findViewById(R.id.car_overview_menu)

    interface OnOverviewMenuListener {
        fun onCarOverviewClicked(intent: Intent?)
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // A null adapter or an unmatched position gives a null intent, which is still passed on to
        // the listener.
        val item = getAdapter()?.getItemByPosition(position)
        overviewMenuListener.onCarOverviewClicked(item?.intent)
    }

    fun setVinRecord(vinData: VinRecord?) {
        getAdapter()?.setVinRecord(vinData)
    }

    open fun setData(asset: Asset?, device: Device?, serviceSchedule: ServiceSchedule?) {
        recyclerView.visibility = View.VISIBLE
        getAdapter()?.setData(asset, device?.mojio, serviceSchedule)
    }

    open fun cleanupOverview() {
        recyclerView.visibility = View.GONE
        getAdapter()?.clear()
    }
}
