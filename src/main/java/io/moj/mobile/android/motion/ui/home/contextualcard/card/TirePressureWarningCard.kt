package io.moj.mobile.android.motion.ui.home.contextualcard.card

import io.moj.java.sdk.model.enums.RiskSeverity
import io.moj.mobile.android.motion.R

/**
 * A tire pressure warning. timestamp is the reading's ISO 8601 time and may be missing; assetName
 * is the vehicle's name for the details screen.
 */
data class TirePressureWarningCard(
    val vehicleId: String,
    override val title: String,
    override val content: String,
    val timestamp: String?,
    val assetName: String,
    val severity: RiskSeverity
) : ContextualCard(severity), HasTitle, HasStringContent, HasStyledButtonAction {

    override val actionTitleRes: Int get() = R.string.card_details_action

    companion object {

        fun newInstance(
            vehicleId: String,
            title: String,
            content: String,
            timestamp: String?,
            assetName: String,
            severity: RiskSeverity
        ): TirePressureWarningCard = TirePressureWarningCard(vehicleId, title, content, timestamp, assetName, severity)
    }
}
