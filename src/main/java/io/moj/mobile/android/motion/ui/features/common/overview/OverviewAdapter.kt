package io.moj.mobile.android.motion.ui.features.common.overview

import io.moj.java.sdk.model.Mojio
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.ServiceSchedule
import io.moj.mobile.android.motion.data.model.vehicles.VinRecord

/**
 * The status items of the overview menu, built from the selected asset, its device, the VIN's
 * record and the service schedule.
 */
interface OverviewAdapter {

    /** The item shown at position, or null when there is none. */
    fun getItemByPosition(position: Int): DecoratedItem?

    fun setVinRecord(vinRecord: VinRecord?)

    fun setData(asset: Asset?, mojio: Mojio?, serviceSchedule: ServiceSchedule?)

    /** Forgets the data and empties the list. */
    fun clear()
}
