package io.moj.mobile.android.motion.ui.home.contextualcard.card

import io.moj.java.sdk.model.enums.RiskSeverity
import io.moj.mobile.android.motion.R

/**
 * A roadside request just sent (NEW_JOB): no provider yet. serviceName is the displayed name of
 * the requested service. Its action offers to call or cancel.
 */
data class RoadsideRequestSentCard(
    val serviceName: String,
    val requestId: String?
) : ContextualCard(RiskSeverity.LOW), HasFormattedTitleRes, HasStringResContent, HasButtonAction {

    override val titleRes: Int get() = R.string.card_roadside_request_sent_title

    override val titleResArgs: Array<String> get() = arrayOf(serviceName)

    override val contentRes: Int get() = R.string.home_allstate_request_finding_provider

    override val actionTitleRes: Int get() = R.string.card_roadside_request_options_action

    companion object {
        fun newInstance(serviceName: String, requestId: String?) = RoadsideRequestSentCard(serviceName, requestId)
    }
}
