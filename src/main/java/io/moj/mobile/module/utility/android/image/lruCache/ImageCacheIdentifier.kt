package io.moj.mobile.module.utility.android.image.lruCache

/**
 * The kinds of cached images of an asset. A cache key is the asset id followed by [key] (and
 * possibly a style suffix), so "asset id + key" is the prefix of all the images of one kind.
 * hasBrandedMaker: the image is a map marker built from the asset's own picture; usedForVehicle:
 * vehicles have this kind of image.
 */
enum class ImageCacheIdentifier(val key: String, val hasBrandedMaker: Boolean, val usedForVehicle: Boolean) {
    ONLINE_MARKER("_online", true, true),
    OFFLINE_MARKER("_offline", true, true),
    DRIVING_MARKER("_driving", true, true)
}
