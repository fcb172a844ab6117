package io.moj.mobile.android.motion.ui.home.contextualcard.analytics

import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.home.contextualcard.card.ContextualCard

/**
 * The event tracked when the card's action is tapped.
 */
fun getTappedEvent(card: ContextualCard): Event = card.tappedEvent

/**
 * The second, more detailed event tracked for the same tap; null when the card has none.
 */
fun getDetailedTappedEvent(card: ContextualCard): Event? = card.detailedTappedEvent
