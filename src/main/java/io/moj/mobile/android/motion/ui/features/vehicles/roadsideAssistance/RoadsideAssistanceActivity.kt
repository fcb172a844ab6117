package io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.model.allstate.AllstateActiveRequestResponse
import io.moj.mobile.android.motion.data.model.allstate.AllstateRequest
import io.moj.mobile.android.motion.data.model.allstate.AllstateTowAddress
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.ui.AuthenticatedActivity
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.WebViewActivity
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.analog.SettingsRoadsideAssistanceFragment
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.confirm_service.RoadsideServiceRequestFragment
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.info.AdditionalInfoFragment
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.info.AllstateSendHelpToFragment
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.location.ConfirmAnotherLocationFragment
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.location.ConfirmLocationFragment
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.menu.RoadsideServiceMenuFragment
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.tow.TowMechanicsListFragment
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.vehicles.RoadsideVehicleListFragment
import io.moj.mobile.android.motion.ui.home.HomeActivity
import io.moj.mobile.android.motion.ui.shared.TermsActivity
import io.moj.mobile.android.motion.ui.shared.addressPicker.SearchHistoryRepository
import io.moj.mobile.module.utility.android.view.ToolbarUtils

/**
 * Roadside assistance: its terms, the "call us" screens of the analog service and of the errors,
 * and the digital request flow, one step per fragment: service, the questions of the service, tow
 * destination, additional info, who to send help to, where, and the request to confirm. The request
 * being built travels from step to step (the steps change it in place). The steps call the methods
 * below to go on.
 *
 * The "another location" screen hands its point back through this activity's intent
 * ([takeLocationResult]); so does the tow destinations screen when a destination is changed
 * ([takeTowAddressResult]).
 */
class RoadsideAssistanceActivity : AuthenticatedActivity(), SearchHistoryRepository,
    AllstateSendHelpToFragment.OnClickListener {

    private enum class Mode {
        START,
        ADAC,
        ERROR,
        NO_PAIRED_DEVICES,
        NO_CLAIMED_DEVICES,
        MENU
    }

    /** The request and tow destination of the "who to send help to" step. */
    private var pendingRequest: AllstateRequest? = null
    private var pendingTowAddress: AllstateTowAddress? = null

    /**
     * True while the "another location" screen picks a tow destination rather than where help goes.
     */
    var isChoosingTowDestination = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toolbar)
        ToolbarUtils.setupActionBar(this, findViewById<Toolbar>(R.id.toolbar), true, R.string.roadside_assistance_title)
        supportFragmentManager.addOnBackStackChangedListener { onBackStackChanged() }
        if (savedInstanceState == null) {
            showFirstScreen()
        } else {
            isChoosingTowDestination = savedInstanceState.getBoolean(STATE_CHOOSING_TOW_DESTINATION)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_CHOOSING_TOW_DESTINATION, isChoosingTowDestination)
    }

    private fun showFirstScreen() {
        val mode = intent.getSerializableExtra(EXTRA_MODE) as? Mode ?: Mode.START
        val vehicleId = intent.getStringExtra(EXTRA_VEHICLE_ID)
        when (mode) {
            Mode.START -> when {
                // Shown on sign in: only the terms, whose answer goes back to the caller
                intent.getBooleanExtra(EXTRA_SHOWING_DIALOG, false) ->
                    startActivityForResult(TermsActivity.newTermsIntentForRoadsideAssistance(this), REQUEST_CODE_TERMS)
                vehicleId == null && intent.getBooleanExtra(EXTRA_TERMS_ACCEPTED, false)
                    && !intent.getBooleanExtra(EXTRA_ADVANCED_UI, false) ->
                    show(RoadsideVehicleListFragment.newInstance(), false)
                else -> show(SettingsRoadsideAssistanceFragment.newInstance(
                    vehicleId,
                    intent.getStringExtra(EXTRA_VIN),
                    intent.getBooleanExtra(EXTRA_TERMS_ACCEPTED, false),
                    intent.getBooleanExtra(EXTRA_ADVANCED_UI, false)
                ), false)
            }
            Mode.ADAC -> {
                val className = getString(R.string.roadside_assistance_adac_fragment_entry_point_class_name).trim()
                val fragment = try {
                    supportFragmentManager.fragmentFactory.instantiate(classLoader, className)
                } catch (e: Fragment.InstantiationException) {
                    null
                }
                if (fragment == null) {
                    finish()
                    return
                }
                fragment.arguments = SettingsRoadsideAssistanceFragment.newAdacArguments(intent.getStringExtra(EXTRA_VEHICLE_NAME))
                show(fragment, false)
            }
            Mode.ERROR -> show(SettingsRoadsideAssistanceFragment().apply {
                arguments = SettingsRoadsideAssistanceFragment.newErrorArguments(
                    intent.getIntExtra(EXTRA_TITLE_ID, 0),
                    intent.getIntExtra(EXTRA_MSG_ID, 0),
                    vehicleId,
                    tosAccepted = true,
                    isAnalogFlow = true
                )
            }, false)
            Mode.NO_PAIRED_DEVICES -> show(SettingsRoadsideAssistanceFragment().apply {
                arguments = SettingsRoadsideAssistanceFragment.newPairDevicesErrorArgs()
            }, false)
            Mode.NO_CLAIMED_DEVICES -> show(SettingsRoadsideAssistanceFragment().apply {
                arguments = SettingsRoadsideAssistanceFragment.newNoClaimedDevicesErrorArgs()
            }, false)
            Mode.MENU -> intent.getParcelableExtra<AllstateRequest>(EXTRA_REQUEST)?.let { onAccountRetrieved(it) } ?: finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_TERMS) {
            setResult(resultCode)
            finish()
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun getFragment(): BaseFragment? = supportFragmentManager.findFragmentById(FRAGMENT_CONTAINER) as? BaseFragment

    // region SearchHistoryRepository: the places searched for help to go to

    override fun getCapacity(): Int = HISTORY_CAPACITY

    override fun getSearchHistoryStoringPreference(): Preference = Preference.PARKING_SEARCH_HISTORY

    override fun getAppCompatActivity(): AppCompatActivity = this

    // endregion

    // region the request flow

    /**
     * The device's roadside account can be used: the services to choose from.
     */
    fun onAccountRetrieved(allstateRequest: AllstateRequest) {
        show(RoadsideServiceMenuFragment.newInstance(allstateRequest), hasFragment())
    }

    /** The questions of a service (or of the step the last answer led to). */
    fun onServiceSelected(allstateRequest: AllstateRequest, screenType: CommonStartFlowFragment.SimilarScreenType) {
        show(CommonStartFlowFragment.newInstance(allstateRequest, screenType))
    }

    /** A tow to a repair shop near the car. */
    fun onTowSelected(allstateRequest: AllstateRequest) {
        show(TowMechanicsListFragment.newInstance(allstateRequest, false))
    }

    /** A tow to a place picked on the map. */
    fun onTowElseWhere(allstateRequest: AllstateRequest) {
        pendingRequest = allstateRequest
        isChoosingTowDestination = true
        show(ConfirmAnotherLocationFragment.newInstance(allstateRequest))
    }

    /** The tow destination of a request being confirmed is changed. */
    fun onChangeTowDestination(allstateRequest: AllstateRequest) {
        show(TowMechanicsListFragment.newInstance(allstateRequest, true))
    }

    fun onFuelDeliverySelected(allstateRequest: AllstateRequest) = onProvideCarInfo(allstateRequest)

    /** The additional info step (number to reach, make, model, year and colour). */
    @JvmOverloads
    fun onProvideCarInfo(allstateRequest: AllstateRequest, allstateTowAddress: AllstateTowAddress? = null) {
        show(AdditionalInfoFragment.newInstance(allstateRequest, allstateTowAddress))
    }

    fun onFlatTireTutorialSelected() {
        startActivity(WebViewActivity.newIntent(
            this,
            getString(R.string.ra_flat_tire_tutorial_url),
            getString(R.string.ra_flat_tire_fragment_title),
            null,
            Event.NULL
        ))
    }

    /** The car info is given: where to send help. */
    fun onCarInfoProvided(allstateRequest: AllstateRequest, allstateTowAddress: AllstateTowAddress?) {
        pendingRequest = allstateRequest
        pendingTowAddress = allstateTowAddress
        AllstateSendHelpToFragment.newInstance().apply {
            setListener(this@RoadsideAssistanceActivity)
            show(supportFragmentManager, AllstateSendHelpToFragment.TAG)
        }
    }

    override fun onSendToMyCarSelected() {
        pendingRequest?.let { show(ConfirmLocationFragment.newInstance(it)) }
    }

    override fun onSendToAnotherLocationSelected() {
        pendingRequest?.let {
            show(ConfirmLocationFragment.newInstance(it))
            onChooseAnotherLocation(it)
        }
    }

    /** Help goes to another place than the car, picked on the map or searched. */
    fun onChooseAnotherLocation(allstateRequest: AllstateRequest) {
        isChoosingTowDestination = false
        show(ConfirmAnotherLocationFragment.newInstance(allstateRequest))
    }

    /**
     * A place was confirmed on a map: where help goes, or (while choosing one) the tow destination.
     */
    fun onLocationConfirmed(allstateRequest: AllstateRequest, location: LatLng) {
        if (isChoosingTowDestination) {
            onTowDestinationChosen(allstateRequest, location)
            return
        }
        allstateRequest.setVehicleLocation(location)
        show(RoadsideServiceRequestFragment.newInstance(allstateRequest, pendingTowAddress))
    }

    /** The request was sent: home, where it is followed. */
    fun onRequestSent(response: AllstateActiveRequestResponse) {
        startActivity(HomeActivity.newNormalStateIntent(this, null)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }

    /**
     * The point the "another location" screen handed back, once.
     */
    fun takeLocationResult(): LatLng? {
        val location = intent.getParcelableExtra<LatLng>(EXTRA_LOCATION_RESULT)
        intent.removeExtra(EXTRA_LOCATION_RESULT)
        return location
    }

    /**
     * The tow destination the tow destinations screen handed back, once.
     */
    fun takeTowAddressResult(): AllstateTowAddress? {
        val address = intent.getParcelableExtra<AllstateTowAddress>(EXTRA_TOW_LOCATION)
        intent.removeExtra(EXTRA_TOW_LOCATION)
        address?.let { pendingTowAddress = it }
        return address
    }

    private fun onBackStackChanged() {
        // Done on the "another location" screen while it picks a tow destination
        if (isChoosingTowDestination && supportFragmentManager.findFragmentById(FRAGMENT_CONTAINER) !is ConfirmAnotherLocationFragment) {
            isChoosingTowDestination = false
            val location = takeLocationResult() ?: return
            pendingRequest?.let { onTowDestinationChosen(it, location) }
        }
    }

    private fun onTowDestinationChosen(allstateRequest: AllstateRequest, location: LatLng) {
        isChoosingTowDestination = false
        allstateRequest.setTowDestination(location)
        val address = AllstateTowAddress(
            getString(R.string.roadside_tow_destination_chosen),
            String.format(java.util.Locale.US, "%.5f, %.5f", location.latitude, location.longitude)
        )
        onProvideCarInfo(allstateRequest, address)
    }

    // endregion

    private fun hasFragment() = supportFragmentManager.findFragmentById(FRAGMENT_CONTAINER) != null

    private fun show(fragment: Fragment, addToBackStack: Boolean = true) {
        addFragment(FRAGMENT_CONTAINER, fragment, addToBackStack, allowStateLoss = true)
    }

    companion object {
        private val FRAGMENT_CONTAINER = R.id.container_content
        private const val HISTORY_CAPACITY = 5
        private const val REQUEST_CODE_TERMS = 1
        private const val STATE_CHOOSING_TOW_DESTINATION = "STATE_CHOOSING_TOW_DESTINATION"

        private const val EXTRA_MODE = "EXTRA_MODE"
        private const val EXTRA_VEHICLE_ID = "EXTRA_VEHICLE_ID"
        private const val EXTRA_VIN = "EXTRA_VIN"
        private const val EXTRA_TERMS_ACCEPTED = "EXTRA_TERMS_ACCEPTED"
        private const val EXTRA_ADVANCED_UI = "EXTRA_ADVANCED_UI"
        private const val EXTRA_SHOWING_DIALOG = "EXTRA_SHOWING_DIALOG"
        private const val EXTRA_LOADING_ACCOUNT_ID = "EXTRA_LOADING_ACCOUNT_ID"
        private const val EXTRA_VEHICLE_NAME = "EXTRA_VEHICLE_NAME"
        private const val EXTRA_TITLE_ID = "EXTRA_TITLE_ID"
        private const val EXTRA_MSG_ID = "EXTRA_MSG_ID"
        private const val EXTRA_REQUEST = "EXTRA_REQUEST"

        /** Where ConfirmAnotherLocationFragment puts the point picked. */
        private const val EXTRA_LOCATION_RESULT = "EXTRA_RESULT"

        /** Where TowMechanicsListFragment puts a changed tow destination. */
        private const val EXTRA_TOW_LOCATION = "EXTRA_TOW_LOCATION"

        /**
         * Roadside assistance for a vehicle: with [enableAdvancedUI] the "call us" (analog) screen,
         * else the terms and then the request flow, which starts with the vehicles when none is
         * given. [isShowingDialog] shows only the terms (on sign in) and answers whether they were
         * accepted.
         */
        fun newRoadsideAssistanceIntent(
            context: Context,
            vehicleId: String? = null,
            vin: String? = null,
            termsAccepted: Boolean = false,
            enableAdvancedUI: Boolean = false,
            isShowingDialog: Boolean = false,
            isLoadingAccountId: Boolean = false
        ): Intent = newIntent(context, Mode.START).apply {
            putExtra(EXTRA_VEHICLE_ID, vehicleId)
            putExtra(EXTRA_VIN, vin)
            putExtra(EXTRA_TERMS_ACCEPTED, termsAccepted)
            putExtra(EXTRA_ADVANCED_UI, enableAdvancedUI)
            putExtra(EXTRA_SHOWING_DIALOG, isShowingDialog)
            putExtra(EXTRA_LOADING_ACCOUNT_ID, isLoadingAccountId)
        }

        /** The ADAC roadside service of the flavour (its fragment is named by a string resource). */
        fun newRoadsideAdacIntent(context: Context, vehicleName: String?): Intent =
            newIntent(context, Mode.ADAC).putExtra(EXTRA_VEHICLE_NAME, vehicleName)

        /** The "call us" screen with an error title and message. */
        fun newIntentForAllstateError(context: Context, vehicleId: String, titleId: Int, msgId: Int): Intent =
            newIntent(context, Mode.ERROR)
                .putExtra(EXTRA_VEHICLE_ID, vehicleId)
                .putExtra(EXTRA_TITLE_ID, titleId)
                .putExtra(EXTRA_MSG_ID, msgId)

        fun newIntentNoPairedDevicesError(context: Context): Intent = newIntent(context, Mode.NO_PAIRED_DEVICES)

        fun newIntentNoClaimedDevicesError(context: Context): Intent = newIntent(context, Mode.NO_CLAIMED_DEVICES)

        /** The services to request, for the account of [allstateRequest]. */
        fun newIntentForAllstateMenu(context: Context, allstateRequest: AllstateRequest): Intent =
            newIntent(context, Mode.MENU).putExtra(EXTRA_REQUEST, allstateRequest)

        private fun newIntent(context: Context, mode: Mode): Intent =
            Intent(context, RoadsideAssistanceActivity::class.java).putExtra(EXTRA_MODE, mode)
    }
}
