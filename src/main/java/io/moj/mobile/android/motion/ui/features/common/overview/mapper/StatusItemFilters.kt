/*
 * Holds the predicates that decide whether an overview status item applies; each reads at most two
 * of its five arguments.
 */
package io.moj.mobile.android.motion.ui.features.common.overview.mapper

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.helper.hasWifiHotspot

object StatusItemFilters {
    val default = StatusItemFilter { _, _, _, _, _ -> true }

    /**
     * A null device or radio, or a missing SSID, fails before the hotspot check runs.
     */
    val wifi = StatusItemFilter { context, _, device, _, _ ->
        device?.wifiRadio?.ssid != null && context.hasWifiHotspot()
    }

    val fuel = StatusItemFilter { _, asset, _, _, _ ->
        asset?.vehicle?.vehicle?.fuelLevel != null
    }

    val recall = StatusItemFilter { context, _, _, _, _ ->
        context.resources.getBoolean(R.bool.recall_enabled)
    }

    val serviceSchedule = StatusItemFilter { context, _, _, _, _ ->
        context.resources.getBoolean(R.bool.service_schedule_warranty_enabled)
    }
}
