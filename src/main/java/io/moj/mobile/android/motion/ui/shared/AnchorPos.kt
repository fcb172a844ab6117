package io.moj.mobile.android.motion.ui.shared

/**
 * Where a map marker's image is pinned to its position, as fractions of the image's width (x) and
 * height (y): (0.5, 1) is the middle of the bottom edge, the tip of a pin.
 */
enum class AnchorPos(val x: Float, val y: Float) {
    CENTER(0.5f, 0.5f),
    BOTTOM(0.5f, 1.0f),
    /**
     * Event bubbles carry a small pin under the bubble; the tip sits a little above the bottom edge
     * of the whole image.
     */
    BOTTOM_EVENT(0.5f, 0.95f),
    /**
     * The speeding bubble is taller (it carries the speed over the limit), so its pin tip is lower.
     */
    BOTTOM_EVENT_SPEED_VIOLATION(0.5f, 0.97f)
}
