/*
 * A low-severity contextual card for one vehicle. Its title, message and action label are all
 * fixed string resources; only vehicleId varies.
 */
package io.moj.mobile.android.motion.ui.home.contextualcard.card

import io.moj.java.sdk.model.enums.RiskSeverity
import io.moj.mobile.android.motion.R

/**
 * No SOS contact yet: its action opens the SOS settings.
 */
data class SosSetupCard(
    val vehicleId: String
) : ContextualCard(RiskSeverity.LOW), HasTitleRes, HasStringResContent, HasButtonAction {

    /**
     * The title resource is also the one SosSendCard uses.
     */
    override val titleRes: Int get() = R.string.card_sos_setup_title

    override val contentRes: Int get() = R.string.card_sos_setup_message

    override val actionTitleRes: Int get() = R.string.card_sos_setup_action
}
