package io.moj.mobile.android.motion.ui.home.contextualcard.card

import io.moj.java.sdk.model.enums.RiskSeverity
import io.moj.mobile.android.motion.R

/**
 * The car profile lacks its VIN, its odometer or (where mandatory) its licence plate. Its action
 * opens the car profile.
 */
data class IncompleteCarProfileCard(
    val vehicleId: String
) : ContextualCard(RiskSeverity.LOW), HasTitleRes, HasStringResContent, HasButtonAction {

    override val titleRes: Int get() = R.string.card_incomplete_car_profile_title

    override val contentRes: Int get() = R.string.card_incomplete_car_profile_message

    override val actionTitleRes: Int get() = R.string.card_incomplete_car_profile_action
}
