package io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.confirm_service

import androidx.annotation.StringRes
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.allstate.AllstateRequest
import io.moj.mobile.android.motion.data.model.allstate.enums.AllstateServiceType

/**
 * What the confirm screen says the requested service will do.
 */
@get:StringRes
val AllstateRequest.requestDescription: Int
    get() = when (serviceType) {
        AllstateServiceType.TOW -> R.string.roadside_request_description_tow
        AllstateServiceType.FLAT_TIRE -> R.string.roadside_request_description_flat_tire
        AllstateServiceType.JUMP_START -> R.string.roadside_request_description_jump_start
        AllstateServiceType.LOCKOUT -> R.string.roadside_request_description_lockout
        AllstateServiceType.FUEL_DELIVERY -> R.string.roadside_request_description_fuel
    }

/**
 * The header of the place help is sent to: a tow picks the car up there, other services meet there.
 */
@get:StringRes
val AllstateRequest.locationHeader: Int
    get() = if (serviceType == AllstateServiceType.TOW) R.string.roadside_request_location_pick_up
    else R.string.roadside_request_location_meet
