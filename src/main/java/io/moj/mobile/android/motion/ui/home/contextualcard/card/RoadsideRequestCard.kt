package io.moj.mobile.android.motion.ui.home.contextualcard.card

import io.moj.java.sdk.model.enums.RiskSeverity
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.home.contextualcard.RoadsideCardData

/**
 * A roadside request on its way, drawn as its steps: finding a provider, provider en route, towing
 * (tow requests only). The title is the service, with the arrival window when known. With the
 * provider's phone known, the phone button offers to call or cancel; otherwise tapping the card
 * calls roadside assistance.
 */
data class RoadsideRequestCard(
    val allstateRequestResponse: RoadsideCardData,
    val titleArgs: List<String>
) : ContextualCard(RiskSeverity.LOW), HasFormattedTitleRes, HasImageButtonAction, HasLayoutAction,
    HasButtonVisibilityCondition {

    override val titleRes: Int get() = R.string.card_roadside_request_title

    override val titleResArgs: Array<String> get() = titleArgs.toTypedArray()

    val firstTextRes: Int get() = R.string.home_allstate_request_finding_provider

    val secondTextRes: Int get() = R.string.home_allstate_request_provider_en_route

    val thirdTextRes: Int get() = R.string.home_allstate_request_towing_to_mechanic

    override val isActionButtonVisible: Boolean get() = allstateRequestResponse.phone != null

    override val showButton: Boolean get() = isActionButtonVisible

    override val imageResId: Int get() = R.drawable.ic_phone_black_24dp

    override val backgroundColorResId: Int get() = R.color.risk_severity_medium

    companion object {
        fun newInstance(allstateRequestResponse: RoadsideCardData, titleArgs: List<String>) =
            RoadsideRequestCard(allstateRequestResponse, titleArgs)
    }
}
