package io.moj.mobile.android.motion.ui.home.contextualcard.card

import io.moj.java.sdk.model.enums.RiskSeverity
import io.moj.mobile.android.motion.R

/**
 * Invites the user to create a geofence. hasGeofence goes to the geofence screen, which skips its
 * introduction.
 */
data class CreateGeofenceCard(
    val hasGeofence: Boolean
) : ContextualCard(RiskSeverity.LOW), HasTitleRes, HasStringResContent, HasDrawableResContent,
    HasButtonAction {

    override val titleRes: Int get() = R.string.card_create_geofence_title

    override val contentRes: Int get() = R.string.card_create_geofence_message

    override val drawableRes: Int get() = R.drawable.ic_geofence_24dp

    override val actionTitleRes: Int get() = R.string.card_create_geofence_action
}
