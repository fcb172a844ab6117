package io.moj.mobile.android.motion.ui.home.contextualcard.card

import io.moj.java.sdk.model.Mojio
import io.moj.java.sdk.model.enums.RiskSeverity
import io.moj.mobile.android.motion.R

/**
 * The battery voltage is critically low. isZte tells the battery screen that the device is a ZTE
 * one, which reports the battery differently.
 */
data class LowBatteryCard(
    val vehicleId: String,
    val isZte: Boolean
) : ContextualCard(RiskSeverity.HIGH), HasTitleRes, HasStringResContent, HasStyledButtonAction {

    override val titleRes: Int get() = R.string.card_low_battery_title

    override val contentRes: Int get() = R.string.card_low_battery_message

    override val actionTitleRes: Int get() = R.string.card_details_action

    companion object {

        /**
         * Without a device the battery is not taken for a ZTE one.
         */
        fun newInstance(vehicleId: String, mojio: Mojio?): LowBatteryCard =
            LowBatteryCard(vehicleId, ZTE_VENDOR.equals(mojio?.vendor, ignoreCase = true))

        private const val ZTE_VENDOR = "ZTE"
    }
}
