package io.moj.mobile.android.motion.ui.home.contextualcard.card

import io.moj.java.sdk.model.enums.RiskSeverity
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.Geofence

/**
 * A geofence that applies to no vehicle. Its action opens the geofence for editing.
 */
data class IncompleteGeofenceCard(
    val geofenceId: String,
    val geofenceName: String
) : ContextualCard(RiskSeverity.LOW), HasTitleRes, HasFormattedStringResContent, HasButtonAction {

    override val titleRes: Int get() = R.string.card_incomplete_geofence_title

    override val contentRes: Int get() = R.string.card_incomplete_geofence_message

    override val contentResArgs: Array<String> get() = arrayOf(geofenceName)

    override val actionTitleRes: Int get() = R.string.card_incomplete_geofence_action

    companion object {

        /**
         * A geofence without a name is shown with the default geofence name's place left empty.
         */
        fun newInstance(geofence: Geofence): IncompleteGeofenceCard =
            IncompleteGeofenceCard(geofence.id, geofence.name ?: "")
    }
}
