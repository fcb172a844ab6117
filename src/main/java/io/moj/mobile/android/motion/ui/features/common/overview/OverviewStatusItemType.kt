/*
 * Pairs each overview status item kind with a filter deciding whether it applies and a transformer
 * building it, both taken from the shared StatusItemFilters and StatusItemTransformers objects.
 */
package io.moj.mobile.android.motion.ui.features.common.overview

import io.moj.mobile.android.motion.ui.features.common.overview.mapper.StatusItemFilter
import io.moj.mobile.android.motion.ui.features.common.overview.mapper.StatusItemFilters
import io.moj.mobile.android.motion.ui.features.common.overview.mapper.StatusItemTransformer
import io.moj.mobile.android.motion.ui.features.common.overview.mapper.StatusItemTransformers

enum class OverviewStatusItemType(val filter: StatusItemFilter, val transformer: StatusItemTransformer) {
    Wifi(StatusItemFilters.wifi, transformer = StatusItemTransformers.wifi),
    /**
     * Battery and Dtc use the default filter, so they pass for any input and only their
     * transformer differs.
     */
    Battery(filter = StatusItemFilters.default, transformer = StatusItemTransformers.battery),
    Dtc(filter = StatusItemFilters.default, transformer = StatusItemTransformers.dtc),
    Fuel(StatusItemFilters.fuel, transformer = StatusItemTransformers.fuel),
    Recalls(StatusItemFilters.recall, transformer = StatusItemTransformers.recalls),
    ServiceSchedule(StatusItemFilters.serviceSchedule, transformer = StatusItemTransformers.serviceSchedule),
}
