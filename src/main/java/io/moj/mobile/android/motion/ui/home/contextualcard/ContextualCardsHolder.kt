package io.moj.mobile.android.motion.ui.home.contextualcard

import android.content.Context
import io.moj.java.sdk.model.Trip
import io.moj.mobile.android.motion.data.model.Asset
import io.moj.mobile.android.motion.data.model.Device
import io.moj.mobile.android.motion.data.model.Geofence
import io.moj.mobile.android.motion.data.model.ServiceSchedule
import io.moj.mobile.android.motion.data.model.opis.GasStation
import io.moj.mobile.android.motion.data.model.sos.SosContact
import io.moj.mobile.android.motion.ui.home.contextualcard.card.ContextualCard

/**
 * A screen showing the contextual cards of one asset: it holds what the cards are made from
 * (data) and the cards shown (cardList). ContextualCardRefresher turns the one into the other.
 */
interface ContextualCardsHolder {

    var data: Data?

    var cardList: List<ContextualCard>

    /**
     * Null while the screen is not attached; no cards are made then.
     */
    val ctx: Context?

    /**
     * Everything the cards of currentAsset (the asset and its device) are made from. A null list is
     * not loaded yet, which some cards tell apart from an empty one.
     */
    data class Data(
        val currentAsset: Pair<Asset, Device?>,
        val devices: List<Device>?,
        val trips: List<Trip>? = null,
        val gasStations: List<GasStation>? = null,
        val geofences: List<Geofence>? = null,
        val roadsideCardData: RoadsideCardData? = null,
        val sosContacts: List<SosContact>? = null,
        val serviceSchedule: ServiceSchedule? = null
    )
}
