/*
 * Represents a high-severity card tied to one vehicle id, whose title, message and button label
 * all come from fixed string resources.
 */
package io.moj.mobile.android.motion.ui.home.contextualcard.card

import io.moj.java.sdk.model.enums.RiskSeverity
import io.moj.mobile.android.motion.R

data class  MultipleDtcCard(
    val vehicleId: String
) : ContextualCard(RiskSeverity.HIGH), HasTitleRes, HasStringResContent, HasButtonAction {

    override val actionTitleRes get() = R.string.card_multiple_dtc_action
    override val contentRes get() = R.string.card_multiple_dtc_message
    override val titleRes get() = R.string.card_multiple_dtc_title

}
