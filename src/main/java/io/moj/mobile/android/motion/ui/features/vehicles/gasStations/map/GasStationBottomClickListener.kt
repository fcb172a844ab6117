/*
 * Callback a gas station card uses to report a tap, carrying the station along with the text the
 * card displays.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.gasStations.map

import io.moj.mobile.android.motion.ui.shared.addressPicker.HistoryGasStation

interface GasStationBottomClickListener {
    fun onGasStationCardClicked(gasStation: HistoryGasStation)
}
