package io.moj.mobile.android.motion.data.model.values

/**
 * What an asset's marker is drawn from: its colour key, icon key and profile image.
 */
data class DisplayDetails(
    var color: String? = null,
    var icon: String? = null,
    var profileImageUrl: String? = null
)
