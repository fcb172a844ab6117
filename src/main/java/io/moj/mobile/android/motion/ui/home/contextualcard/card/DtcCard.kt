package io.moj.mobile.android.motion.ui.home.contextualcard.card

import io.moj.java.sdk.model.enums.RiskSeverity
import io.moj.java.sdk.model.values.DiagnosticCode
import io.moj.mobile.android.motion.R

/**
 * A single diagnostic trouble code. Its severity is the code's own (HIGH when the code has none),
 * which also orders it among other DTC cards. Its action opens the vehicle's issues list.
 */
data class DtcCard(
    val vehicleId: String,
    val dtcCode: String?,
    override val title: String,
    override val content: String,
    val timestamp: String?,
    val vehicleName: String,
    val severity: RiskSeverity
) : ContextualCard(severity), HasTitle, HasStringContent, HasStyledButtonAction {

    override val actionTitleRes: Int get() = R.string.card_details_action

    companion object {

        fun newInstance(
            vehicleId: String,
            dtc: DiagnosticCode,
            title: String,
            content: String,
            timestamp: String?,
            vehicleName: String
        ): DtcCard = DtcCard(vehicleId, dtc.code, title, content, timestamp, vehicleName, dtc.severity ?: RiskSeverity.HIGH)
    }
}
