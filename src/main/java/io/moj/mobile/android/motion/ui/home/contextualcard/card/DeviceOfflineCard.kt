package io.moj.mobile.android.motion.ui.home.contextualcard.card

import io.moj.java.sdk.model.enums.RiskSeverity
import io.moj.mobile.android.motion.R

/**
 * The vehicle's device has not been heard from for a while. There is nothing to tap: the card only
 * tells, until the device reports again.
 */
object DeviceOfflineCard : ContextualCard(RiskSeverity.MEDIUM), HasTitleRes, HasStringResContent {

    override val titleRes: Int get() = R.string.card_device_offline_title

    override val contentRes: Int get() = R.string.card_device_offline_message
}
