package io.moj.mobile.android.motion.ui.shared.addressPicker

import io.moj.mobile.android.motion.data.model.opis.GasStation

/**
 * A gas station in the search history, with the name, address and price as they were shown when it
 * was picked. Entries of the same station are equal, so the history keeps a station once.
 */
class HistoryGasStation(
    val gasStation: GasStation,
    val name: String?,
    val address: String?,
    var price: String?
) : HistorySearchable {

    override val type: HistorySearchable.SearchHistoryType
        get() = HistorySearchable.SearchHistoryType.Gas

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HistoryGasStation) return false
        return gasStation.stationId?.let { it == other.gasStation.stationId }
            ?: (name == other.name && address == other.address)
    }

    override fun hashCode(): Int = gasStation.stationId ?: (name?.hashCode() ?: 0)

    companion object {
        private const val serialVersionUID = 1L
    }
}
