package io.moj.mobile.android.motion.data.model.allstate

import io.moj.mobile.android.motion.data.model.allstate.enums.AllstateAccountStatus

/**
 * The roadside assistance account of one device (Mojio): how many service calls are left and
 * whether the account may be used.
 */
data class AllstateServiceCredits(
    var mojioId: String? = null,
    var creditsAvailable: Int = 0,
    var status: AllstateAccountStatus? = null
)
