/*
 * Shows one screen of the roadside assistance start flow, with a title, message, optional link and
 * two options whose texts come from a screen type enum. onCreate reads the request and screen type
 * from the arguments and, when the type is UNKNOWN, derives it from the request's service type.
 * onCreateView hands the view and the resolved type to a presenter, which reports clicks back
 * through the listener methods. The first option moves forward in the current service; the second
 * either moves on directly or first asks, in an alert, to switch to towing, and continues through
 * onActivityResult when the alert returns RESULT_OK.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.model.allstate.AllstateRequest
import io.moj.mobile.android.motion.data.model.allstate.enums.AllstateGasType
import io.moj.mobile.android.motion.data.model.allstate.enums.AllstateServiceType
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment

class CommonStartFlowFragment : BaseAllstateFragment(),
    CommonStartFlowPresenter.OnOptionsClickListener {


    /**
     * Set only in onCreate from the arguments, so the fragment has to be created with newInstance
     * or with a bundle from newArguments.
     */
    lateinit var request: AllstateRequest
    lateinit var presenter: CommonStartFlowPresenter
    /**
     * Starts as UNKNOWN; onCreate replaces it with the argument value or with the mapping of the
     * request's service type.
     */
    private var screenFlowType: SimilarScreenType = SimilarScreenType.UNKNOWN

    /**
     * Each constant bundles the string resources of one screen; every constant except FLAT_TIRE
     * passes 0 as its link resource.
     */
    enum class SimilarScreenType constructor(
        @StringRes val fragmentTitleResId: Int,
        @StringRes val screenTitleResId: Int,
        @StringRes val screenMsgResId: Int,
        @StringRes val screenLinkResId: Int,
        @StringRes val screenOption1ResId: Int,
        @StringRes val screenOption2ResId: Int
    ) {
        TOWING(R.string.ra_towing_fragment_title,
            R.string.ra_towing_title,
            R.string.ra_towing_msg,
            0,
            R.string.ra_towing_option_1,
            R.string.ra_towing_option_2),
        FLAT_TIRE(R.string.ra_flat_tire_fragment_title,
            R.string.ra_flat_tire_title,
            R.string.ra_flat_tire_msg,
            R.string.ra_flat_tier_link,
            R.string.ra_flat_tire_option_1,
            R.string.ra_flat_tire_option_2),
        /**
         * getScreenType never yields this constant; it is reached only from the first option on
         * FLAT_TIRE.
         */
        FLAT_AMOUNT_TIRE(R.string.ra_flat_tire_fragment_title,
            R.string.ra_flat_tire_title,
            R.string.ra_flat_tire_amount_msg,
            0,
            R.string.ra_flat_tire_amount_option_1,
            R.string.ra_flat_tire_amount_option_2),
        JUMP_START(R.string.ra_jumpstart_fragment_title,
            R.string.ra_jumpstart_title,
            R.string.ra_jumpstart_msg,
            0,
            R.string.ra_jumpstart_option_1,
            R.string.ra_jumpstart_option_2),
        LOCKOUT(R.string.ra_lockout_fragment_title,
            R.string.ra_lockout_title,
            R.string.ra_lockout_msg,
            0,
            R.string.ra_lockout_option_1,
            R.string.ra_lockout_option_2),
        FUEL_DELIVERY(R.string.ra_fuel_fragment_title,
            R.string.ra_fuel_title,
            R.string.ra_fuel_msg,
            0,
            R.string.ra_fuel_option_1,
            R.string.ra_fuel_option_2),
        /**
         * Carries the same resources as TOWING, so a screen whose type stays UNKNOWN shows towing
         * texts.
         */
        UNKNOWN(R.string.ra_towing_fragment_title,
            R.string.ra_towing_title,
            R.string.ra_towing_msg,
            0,
            R.string.ra_towing_option_1,
            R.string.ra_towing_option_2)
    }


    /**
     * Before onCreate resolves the type, this returns the UNKNOWN title, which is the towing one.
     */
    override fun getTitleResId(): Int
        = screenFlowType.fragmentTitleResId

    /*Fragment callbacks*/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The !! makes a bundle without the request throw here.
            request = it.getParcelable<AllstateRequest>(ARG_ALLSTATE_REQUEST)!!
            // The cast is non-nullable, so a bundle without this key fails instead of keeping
            // UNKNOWN.
            screenFlowType = ARG_SCREEN_FLOW_REQUEST
                .let { ssType -> it.getSerializable(ssType) } as SimilarScreenType
        }

        // Example: newInstance(request with service type FLAT_TIRE, UNKNOWN) ends with
        // screenFlowType FLAT_TIRE.
        if (screenFlowType == SimilarScreenType.UNKNOWN) {
            screenFlowType = request.serviceType.getScreenType()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_settings_roadside_start_flow, container, false)
        // Created here, after onCreate, so the presenter receives the resolved screen type.
        presenter = CommonStartFlowPresenter(view, screenFlowType, this)
        return view
    }

    /*Presenter callbacks*/
    override fun onFirstOptionClicked() {
        // These branches change the shared request in place; only navigateFurther works on a copy.
        // UNKNOWN ignores the click.
        when (screenFlowType) {
            SimilarScreenType.TOWING -> allstateActivity?.onTowSelected(request)
            SimilarScreenType.LOCKOUT -> allstateActivity?.onProvideCarInfo(request)
            SimilarScreenType.FUEL_DELIVERY -> {
                allstateActivity?.run {
                    request.serviceRequestInfo.gasType = AllstateGasType.UNLEADED.serverString
                    onFuelDeliverySelected(request)
                }
            }
            SimilarScreenType.FLAT_TIRE -> {
                allstateActivity?.run {
                    // Saying yes to a spare tire opens the same screen again, now with the
                    // question of how many tires are flat.
                    request.serviceRequestInfo.gotSpareTire = true
                    onServiceSelected(request, SimilarScreenType.FLAT_AMOUNT_TIRE)
                }
            }
            SimilarScreenType.FLAT_AMOUNT_TIRE -> allstateActivity?.onProvideCarInfo(request)
            SimilarScreenType.JUMP_START -> allstateActivity?.onProvideCarInfo(request)
            else -> {}
        }
    }

    override fun onSecondOptionClicked() {
        // 0 marks screens that need no confirmation: TOWING, FUEL_DELIVERY and UNKNOWN go straight
        // to navigateFurther. For example, LOCKOUT picks the no-key warning, and navigation waits
        // for the alert.
        val warningMsg = when (screenFlowType) {
            SimilarScreenType.LOCKOUT ->
                R.string.roadside_assistance_request_changed_no_key
            SimilarScreenType.FLAT_TIRE ->
                R.string.roadside_assistance_request_changed_no_spare_tire
            SimilarScreenType.FLAT_AMOUNT_TIRE ->
                R.string.roadside_assistance_request_changed_more_than_one_tire
            SimilarScreenType.JUMP_START ->
                R.string.roadside_assistance_request_changed_battery_failed
            else -> 0
        }
        when (warningMsg) {
            0 -> navigateFurther()
            else -> showRequestChangedAlert(warningMsg)
        }
    }

    /**
     * Only FLAT_TIRE has a link, so every other type ignores the click.
     */
    override fun onLinkClicked() {
        when (screenFlowType) {
            SimilarScreenType.FLAT_TIRE -> allstateActivity?.onFlatTireTutorialSelected()
            else -> {}
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Any result other than RESULT_OK, such as a cancelled alert, leaves the user on this
            // screen.
            REQUEST_CODE_CHANGE_TO_TOWING -> if (resultCode == Activity.RESULT_OK) navigateFurther()
        }
    }

    /**
     * Service types without a case map to UNKNOWN, which shows towing texts but ignores both
     * option clicks in navigateFurther and onFirstOptionClicked.
     */
    fun AllstateServiceType.getScreenType() = when (this) {
        AllstateServiceType.TOW -> SimilarScreenType.TOWING
        AllstateServiceType.FLAT_TIRE -> SimilarScreenType.FLAT_TIRE
        AllstateServiceType.JUMP_START -> SimilarScreenType.JUMP_START
        AllstateServiceType.LOCKOUT -> SimilarScreenType.LOCKOUT
        AllstateServiceType.FUEL_DELIVERY -> SimilarScreenType.FUEL_DELIVERY
        else -> SimilarScreenType.UNKNOWN
    }

    /**
     * Second path of each flow: towing elsewhere for TOWING, a switch to a tow request for the
     * four non-fuel services, and diesel for fuel delivery.
     */
    private fun navigateFurther() {
        when (screenFlowType) {
            SimilarScreenType.TOWING -> allstateActivity?.onTowElseWhere(request)
            SimilarScreenType.LOCKOUT,
            SimilarScreenType.FLAT_TIRE,
            SimilarScreenType.FLAT_AMOUNT_TIRE,
            SimilarScreenType.JUMP_START -> {
                // The request is switched to a tow on a copy, leaving the original untouched
                val newRequest = request.copy().apply {
                    // serviceRequestInfo is replaced by its own copy before serviceType is set to
                    // the tow value, and the new request then opens the TOWING screen.
                    serviceRequestInfo = request.serviceRequestInfo.copy().apply {
                        serviceType = AllstateServiceType.TOW.serverString
                    }
                }
                allstateActivity?.onServiceSelected(newRequest, SimilarScreenType.TOWING)
            }
            SimilarScreenType.FUEL_DELIVERY -> {
                allstateActivity?.run {
                    // Unlike the tow switch, the gas type is written into the request itself,
                    // mirroring the unleaded case of the first option.
                    request.serviceRequestInfo.gasType = AllstateGasType.DIESEL.serverString
                    onFuelDeliverySelected(request)
                }
            }
            else -> {}
        }
    }

    /**
     * The 0 branch duplicates the caller's check; onSecondOptionClicked passes only non-zero ids
     * here.
     */
    private fun showRequestChangedAlert(@StringRes msgId: Int) {
        when (msgId) {
            0 -> return
            else -> {
                // context!! throws if the fragment is detached. The dialog gets this fragment and
                // REQUEST_CODE_CHANGE_TO_TOWING as target, the same code onActivityResult checks.
                val alertDialog = AlertDialogFragment.Builder(context!!)
                    .title(R.string.roadside_assistance_request_changed_title)
                    .message(msgId)
                    .negativeButton(R.string.cancel)
                    .positiveButton(R.string.ok)
                    .target(this, REQUEST_CODE_CHANGE_TO_TOWING)
                    .build()

                // With no fragment manager the alert is not shown, and the flow stays on this
                // screen.
                fragmentManager?.run {
                    alertDialog.show(this, AlertDialogFragment::class.java.simpleName)
                }
            }
        }
    }

    companion object {

        private const val ARG_ALLSTATE_REQUEST = "ARG_ALLSTATE_REQUEST"
        private const val ARG_SCREEN_FLOW_REQUEST = "ARG_SCREEN_FLOW_REQUEST"

        // Input request codes
        private const val REQUEST_CODE_CHANGE_TO_TOWING = 1

        /**
         * The keys written here are the ones onCreate reads, so both must change together.
         */
        fun newArguments(allstateRequest: AllstateRequest, flowStep: SimilarScreenType) = Bundle().apply {
            putParcelable(ARG_ALLSTATE_REQUEST, allstateRequest)
            putSerializable(ARG_SCREEN_FLOW_REQUEST, flowStep)
        }

        /**
         * Passing UNKNOWN as flowStep lets onCreate choose the screen from the request's service
         * type.
         */
        fun newInstance(allstateRequest: AllstateRequest, flowStep: SimilarScreenType) =
            CommonStartFlowFragment().apply {
                arguments = newArguments(allstateRequest, flowStep)
            }
    }
}
