package io.moj.mobile.android.motion.data.model.allstate.enums

/**
 * Fuels for a fuel delivery.
 *
 * @param serverString the value a request carries in its gasType
 */
enum class AllstateGasType(val serverString: String) {
    UNLEADED("UNLEADED"),
    DIESEL("DIESEL")
}
