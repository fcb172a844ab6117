package io.moj.mobile.android.motion.ui.home.contextualcard.card

import io.moj.java.sdk.model.enums.RiskSeverity
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.home.contextualcard.RoadsideCardData

/**
 * A roadside request booked with a provider. The title is the service, with the arrival window
 * when known. With the provider's phone known, the phone button offers to call or cancel;
 * otherwise tapping the card calls roadside assistance.
 */
data class RoadsideRequestBookedCard(
    val allstateRequestResponse: RoadsideCardData,
    val titleArgs: List<String>
) : ContextualCard(RiskSeverity.LOW), HasFormattedTitleRes, HasFormattedStringResContent,
    HasImageButtonAction, HasLayoutAction, HasButtonVisibilityCondition {

    override val titleRes: Int get() = R.string.card_roadside_request_title

    override val titleResArgs: Array<String> get() = titleArgs.toTypedArray()

    override val contentRes: Int get() = R.string.card_roadside_request_booked_message

    override val contentResArgs: Array<String> get() = arrayOf(allstateRequestResponse.providerName ?: "")

    override val isActionButtonVisible: Boolean get() = allstateRequestResponse.phone != null

    override val showButton: Boolean get() = isActionButtonVisible

    override val imageResId: Int get() = R.drawable.ic_phone_black_24dp

    override val backgroundColorResId: Int get() = R.color.risk_severity_medium

    companion object {
        fun newInstance(allstateRequestResponse: RoadsideCardData, titleArgs: List<String>) =
            RoadsideRequestBookedCard(allstateRequestResponse, titleArgs)
    }
}
