package io.moj.mobile.android.motion.ui.shared

/**
 * The variants of an asset's map marker. [suffix] follows the asset id in image names and cache
 * keys, and is the key of the matching ImageCacheIdentifier (ONLINE_MARKER, OFFLINE_MARKER,
 * DRIVING_MARKER), so images built here and images cached by the module share their names.
 */
enum class AssetStatus(val suffix: String) {
    ONLINE("_online"),
    OFFLINE("_offline"),
    DRIVING("_driving")
}
