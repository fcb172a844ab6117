package io.moj.mobile.android.motion.ui.features.common.overview.mapper

import android.content.Context
import io.moj.java.sdk.model.Mojio
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.ServiceSchedule
import io.moj.mobile.android.motion.data.model.vehicles.VinRecord
import io.moj.mobile.android.motion.ui.features.common.overview.DecoratedItem

/**
 * Builds the overview tile of one status item from the same inputs its filter saw.
 */
interface StatusItemTransformer {
    fun call(
        context: Context,
        asset: Asset?,
        mojio: Mojio?,
        vinRecord: VinRecord?,
        schedule: ServiceSchedule?
    ): DecoratedItem
}
