package io.moj.mobile.android.motion.ui.features.common.overview.mapper

import android.content.Context
import io.moj.java.sdk.model.Mojio
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.ServiceSchedule
import io.moj.mobile.android.motion.data.model.vehicles.VinRecord

/**
 * Decides whether a status item is shown on the overview for the selected asset, its device, the
 * VIN's record and the service schedule. Any of them may be null.
 */
fun interface StatusItemFilter {
    fun call(
        context: Context,
        asset: Asset?,
        mojio: Mojio?,
        vinRecord: VinRecord?,
        schedule: ServiceSchedule?
    ): Boolean
}
