/*
 * Confirms a roadside meeting location, setting its call-to-action button label and choosing
 * vehicle-location mode from the request.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.location

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.allstate.AllstateRequest

open class ConfirmLocationFragment : BaseConfirmLocationFragment() {

    override fun isVehicleLocationMode(): Boolean {
        // Vehicle-location mode is active only when the request carries a vehicle location;
        // otherwise it is false.
        return allstateRequest?.vehicleLocation != null
    }

    override fun getCallToActionTextResId(): Int {
        return R.string.allstate_confirm_location_button_meet_here
    }

    companion object {
        fun newInstance(allstateRequest: AllstateRequest): ConfirmLocationFragment {
            return ConfirmLocationFragment().also { it.arguments = BaseConfirmLocationFragment.newArguments(allstateRequest) }
        }
    }
}
