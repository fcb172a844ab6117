package io.moj.mobile.android.motion.ui.home.contextualcard.card

import io.moj.java.sdk.model.enums.RiskSeverity
import io.moj.mobile.android.motion.R

/**
 * The vehicle is online but has no trip yet. There is nothing to tap.
 */
object AwaitingFirstTripCard : ContextualCard(RiskSeverity.LOW), HasTitleRes, HasStringResContent,
    HasDrawableResContent {

    override val titleRes: Int get() = R.string.card_awaiting_first_trip_title

    override val contentRes: Int get() = R.string.card_awaiting_first_trip_message

    override val drawableRes: Int get() = R.drawable.ic_trip_start
}
