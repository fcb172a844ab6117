package io.moj.mobile.android.motion.data.model.allstate.enums

/**
 * The state of a device's roadside assistance account. Only ACTIVE accounts can request help.
 */
enum class AllstateAccountStatus {
    ACTIVE,
    INACTIVE,
    SUSPENDED
}
