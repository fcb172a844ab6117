package io.moj.mobile.android.motion.ui.home.contextualcard.card

import io.moj.java.sdk.model.enums.RiskSeverity
import io.moj.mobile.android.motion.R

/**
 * Suggests tagging business trips; its action opens the timeline. It carries no data.
 */
class BusinessTripCard : ContextualCard(RiskSeverity.LOW), HasTitleRes, HasStringResContent,
    HasDrawableResContent, HasButtonAction {

    override val titleRes: Int get() = R.string.card_business_trip_title

    override val contentRes: Int get() = R.string.card_business_trip_message

    override val drawableRes: Int get() = R.drawable.ic_biz_expense_on

    override val actionTitleRes: Int get() = R.string.card_business_trip_action
}
