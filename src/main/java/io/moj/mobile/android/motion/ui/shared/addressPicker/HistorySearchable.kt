package io.moj.mobile.android.motion.ui.shared.addressPicker

import java.io.Serializable

/**
 * An entry of a search history: a place picked from a search, or a gas station whose details were
 * opened. Entries are stored serialized (HistoryViewModel).
 */
interface HistorySearchable : Serializable {

    val type: SearchHistoryType

    enum class SearchHistoryType {
        Place,
        Gas
    }
}
