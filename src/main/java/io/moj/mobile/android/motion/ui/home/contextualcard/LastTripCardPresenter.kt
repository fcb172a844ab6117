package io.moj.mobile.android.motion.ui.home.contextualcard

import android.os.Bundle
import io.moj.mobile.android.motion.ui.home.contextualcard.card.HasLastTripContent

/**
 * Draws the last-trip part of a card: places and times, then the driver scores or the route on a
 * small map. The map needs its host's onCreate and onStart forwarded.
 */
interface LastTripCardPresenter {
    fun displayLastTripContent(card: HasLastTripContent)
    fun onCreate(state: Bundle?)
    fun onStart()
}
