package io.moj.mobile.android.motion.ui.shared

/**
 * Z values used to control the draw order; higher values are drawn on top.
 */
enum class ZPosition(val z: Float) {
/**
 * ACTIVE is drawn above every other layer and ROUTE lowest. All values differ, so no two layers
 * tie.
 */
ACTIVE(7F),
BACKGROUND(5F),
PERSON(4F),
ROUTE_ORIGIN(3F),
EVENTS(2F),
ROUTE(1F)
}
