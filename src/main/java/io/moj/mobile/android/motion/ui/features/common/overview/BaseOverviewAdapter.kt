package io.moj.mobile.android.motion.ui.features.common.overview

import android.content.Context
import android.widget.AdapterView
import androidx.recyclerview.widget.RecyclerView
import io.moj.java.sdk.model.Mojio
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.ServiceSchedule
import io.moj.mobile.android.motion.data.model.vehicles.VinRecord

/**
 * Keeps the inputs of the overview and turns them into one item per [OverviewStatusItemType] whose
 * filter accepts them, in the order of the enum. Subclasses only create and bind the views.
 */
abstract class BaseOverviewAdapter<VH : RecyclerView.ViewHolder>(
    protected val context: Context,
    protected val clickListener: AdapterView.OnItemClickListener
) : RecyclerView.Adapter<VH>(), OverviewAdapter {

    protected val items: MutableList<DecoratedItem> = mutableListOf()

    private var asset: Asset? = null
    private var mojio: Mojio? = null
    private var serviceSchedule: ServiceSchedule? = null
    private var vinRecord: VinRecord? = null

    override fun getItemCount(): Int = items.size

    override fun getItemByPosition(position: Int): DecoratedItem? = items.getOrNull(position)

    override fun setVinRecord(vinRecord: VinRecord?) {
        this.vinRecord = vinRecord
        rebuild()
    }

    override fun setData(asset: Asset?, mojio: Mojio?, serviceSchedule: ServiceSchedule?) {
        this.asset = asset
        this.mojio = mojio
        this.serviceSchedule = serviceSchedule
        rebuild()
    }

    override fun clear() {
        asset = null
        mojio = null
        serviceSchedule = null
        vinRecord = null
        items.clear()
        notifyDataSetChanged()
    }

    /**
     * Nothing is shown until an asset is set: the transformers need the vehicle.
     */
    private fun rebuild() {
        items.clear()
        val asset = asset
        if (asset != null) {
            OverviewStatusItemType.values()
                .filter { it.filter.call(context, asset, mojio, vinRecord, serviceSchedule) }
                .mapTo(items) { it.transformer.call(context, asset, mojio, vinRecord, serviceSchedule) }
        }
        notifyDataSetChanged()
    }
}
