package io.moj.mobile.android.motion.ui.home.contextualcard.card

import io.moj.java.sdk.model.enums.RiskSeverity
import io.moj.mobile.android.motion.R

/**
 * The vehicle has no device assigned any more (it was unplugged). There is nothing to tap.
 */
object DeviceUnpluggedCard : ContextualCard(RiskSeverity.HIGH), HasTitleRes, HasStringResContent {

    override val titleRes: Int get() = R.string.card_device_unplugged_title

    override val contentRes: Int get() = R.string.card_device_unplugged_message
}
