package io.moj.mobile.android.motion.ui.home.contextualcard

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.home.contextualcard.card.ContextualCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.HasLastTripContent
import io.moj.mobile.android.motion.ui.home.contextualcard.card.OpisLowFuelCard
import io.moj.mobile.android.motion.ui.home.contextualcard.card.RoadsideRequestCard

/**
 * The layout a card is drawn in. Every layout holds the views ContextualCardPresenter and its
 * last-trip part look up; the parts a kind of card does not use are hidden.
 */
val ContextualCard.layoutRes: Int
    get() = when (this) {
        is HasLastTripContent -> R.layout.item_contextual_card_last_trip
        is RoadsideRequestCard -> R.layout.item_contextual_card_roadside
        is OpisLowFuelCard -> R.layout.item_contextual_card_opis_low_fuel
        else -> R.layout.item_contextual_card
    }
