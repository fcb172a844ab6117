/*
 * Contextual card for a battery alert on one vehicle, always at LOW risk severity. Its title,
 * body, action label and title colour are constant resources; only vehicleId, vehicleName and
 * timestamp vary, and equality compares those three.
 */
package io.moj.mobile.android.motion.ui.home.contextualcard.card

import io.moj.java.sdk.model.enums.RiskSeverity
import io.moj.mobile.android.motion.R

data class BatteryAlertCard(
    val vehicleId: String,
    val vehicleName: String,
    val timestamp: Long
) : ContextualCard(RiskSeverity.LOW), HasTitleRes, HasStringResContent, HasButtonAction,
    HasColorfulTitleRes {

    override val contentRes: Int
        get() = R.string.card_battery_body

    override val actionTitleRes: Int
        get() = R.string.card_details_action

    override val titleRes: Int
        get() = R.string.card_battery_title

    /**
     * This is an attribute id rather than a colour id, so it needs resolving through the active
     * theme.
     */
    override val titleColorRes: Int = R.attr.statusThreeColor

    companion object {
        fun newInstance(vehicleId: String, vehicleName: String, timestamp: Long) =
            BatteryAlertCard(
                vehicleId = vehicleId,
                vehicleName = vehicleName,
                timestamp = timestamp
            )
    }
}
