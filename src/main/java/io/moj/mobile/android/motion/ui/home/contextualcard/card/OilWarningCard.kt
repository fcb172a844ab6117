/*
 * Carries one engine oil warning as a contextual card. Its severity is HIGH unless newInstance is
 * given another, and it is passed to ContextualCard as the card's severity.
 */
package io.moj.mobile.android.motion.ui.home.contextualcard.card

import io.moj.java.sdk.model.enums.RiskSeverity
import io.moj.mobile.android.motion.R

/**
 * An engine oil warning (level or pressure). warningType tells which; its action opens the details
 * of that warning.
 */
data class OilWarningCard(
    val vehicleId: String,
    override val title: String,
    override val content: String,
    val timestamp: String?,
    val vehicleName: String,
    val warningType: OilWarningType,
    val severity: RiskSeverity
) : ContextualCard(severity), HasTitle, HasStringContent, HasStyledButtonAction {

    /**
     * Uses the same details label as DtcCard and LowBatteryCard, the other cards with a styled
     * button.
     */
    override val actionTitleRes: Int get() = R.string.card_details_action

    companion object {

        /**
         * Same as the constructor, except that severity defaults to HIGH.
         */
        fun newInstance(
            vehicleId: String,
            title: String,
            content: String,
            timestamp: String?,
            vehicleName: String,
            warningType: OilWarningType,
            severity: RiskSeverity = RiskSeverity.HIGH
        ): OilWarningCard = OilWarningCard(vehicleId, title, content, timestamp, vehicleName, warningType, severity)
    }
}
