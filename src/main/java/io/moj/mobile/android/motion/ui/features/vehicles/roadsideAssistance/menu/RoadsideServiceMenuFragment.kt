/*
 * onCreate reads the request from the arguments that newInstance sets. The SERVICES table maps
 * each button id to a service type and the type of screen that follows. onCreateView wires those
 * ids and the call button to onClick, which looks up the tapped id and passes a fresh copy of the
 * request to the hosting activity.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.menu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.allstate.AllstateRequest
import io.moj.mobile.android.motion.data.model.allstate.enums.AllstateServiceType
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.BaseAllstateFragment
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.CommonStartFlowFragment

/**
 * The first step of a roadside request once the account is known: which service is needed (or a
 * call instead). The device's remaining service calls are shown.
 */
class RoadsideServiceMenuFragment : BaseAllstateFragment(), View.OnClickListener {

    private lateinit var request: AllstateRequest

    override fun getTitleResId(): Int = R.string.roadside_assistance_title

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A precondition: requireArguments throws when no arguments are set, and !! throws when
        // the request is missing.
        request = requireArguments().getParcelable(ARG_ALLSTATE_REQUEST)!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_roadside_service_menu, container, false)
        // The credit count picks the plural form and also fills in the number; for example, 1 uses
        // the singular wording.
        view.findViewById<TextView>(R.id.txt_subtitle).text =
            resources.getQuantityString(R.plurals.roadside_service_menu_credits, request.credits, request.credits)
        // Every id in SERVICES must exist in this layout; if one is missing, setting its listener
        // fails here.
        SERVICES.keys.forEach { view.findViewById<View>(it).setOnClickListener(this) }
        view.findViewById<View>(R.id.btn_action).setOnClickListener(this)
        return view
    }

    override fun onClick(v: View) {
        if (v.id == R.id.btn_action) {
            tryCallingAllstate()
            return
        }
        // Ids not in the table are ignored.
        val (serviceType, screenType) = SERVICES[v.id] ?: return
        // Each choice starts from its own copy, so going back and choosing again starts afresh.
        val newRequest = AllstateRequest(request).apply { this.serviceType = serviceType }
        // Nothing happens when no roadside activity is attached.
        allstateActivity?.onServiceSelected(newRequest, screenType)
    }

    companion object {
        private const val ARG_ALLSTATE_REQUEST = "ARG_ALLSTATE_REQUEST"

        /**
         * A new service needs both an entry here and a view with that id in the layout, because
         * onCreateView wires these keys.
         */
        private val SERVICES = mapOf(
            R.id.service_tow to (AllstateServiceType.TOW to CommonStartFlowFragment.SimilarScreenType.TOWING),
            R.id.service_flat_tire to (AllstateServiceType.FLAT_TIRE to CommonStartFlowFragment.SimilarScreenType.FLAT_TIRE),
            R.id.service_jump_start to (AllstateServiceType.JUMP_START to CommonStartFlowFragment.SimilarScreenType.JUMP_START),
            R.id.service_lockout to (AllstateServiceType.LOCKOUT to CommonStartFlowFragment.SimilarScreenType.LOCKOUT),
            R.id.service_fuel_delivery to (AllstateServiceType.FUEL_DELIVERY to CommonStartFlowFragment.SimilarScreenType.FUEL_DELIVERY)
        )

        fun newInstance(allstateRequest: AllstateRequest) = RoadsideServiceMenuFragment().apply {
            arguments = Bundle().apply { putParcelable(ARG_ALLSTATE_REQUEST, allstateRequest) }
        }
    }
}
