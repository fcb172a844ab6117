package io.moj.mobile.android.motion.ui.quick_stop

import androidx.fragment.app.Fragment

/**
 * Makes the page of a gas station card.
 */
object GasStationCardsAdapter {

    fun getInstance(card: GasStationCard): Fragment = GasStationItemFragment.newInstance(card)
}
