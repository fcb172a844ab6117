package io.moj.mobile.android.motion.ui.home.contextualcard.card

import io.moj.java.sdk.model.enums.RiskSeverity
import io.moj.mobile.android.motion.R

/**
 * SOS contacts are set: its action asks for confirmation, then sends an SOS for the vehicle.
 */
data class SosSendCard(
    val vehicleId: String
) : ContextualCard(RiskSeverity.HIGH), HasTitleRes, HasStringResContent, HasStyledButtonAction {

    override val titleRes: Int get() = R.string.card_sos_setup_title

    override val contentRes: Int get() = R.string.card_sos_send_message

    override val actionTitleRes: Int get() = R.string.card_sos_send_action
}
