/*
 * Serves as the app's navigation drawer: it inflates the drawer layout, hands it to a
 * NavigationPresenter along with the menu variant from its arguments, and receives item taps back
 * through onNavigationItemSelected. Each tap is tracked and routed to an activity, URL, help
 * center or custom link, then reported to the host HomeActivity. Three loaded values feed those
 * routes: hasGeofences from the geofence loader, assetDeviceMap from the asset/device loader
 * started in onResume, and isPrivacyTermsAccepted from a remote storage lookup or the terms
 * screen's result. The help-and-feedback path may show a brand chooser whose choice sets the
 * resource later read by contactRes, and may then fall back to a phone permission request.
 */
package io.moj.mobile.android.motion.ui.home.navdrawer

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment

import io.intercom.android.sdk.Intercom
import io.moj.java.sdk.Resource
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.StorageUpdateDataPersistingCallback
import io.moj.mobile.android.motion.data.helper.StorageHelper
import io.moj.mobile.android.motion.data.loader.AssetDeviceMapLoaderCallbacks
import io.moj.mobile.android.motion.data.loader.GeofencesLoaderCallback
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.data.model.DeviceConnection
import io.moj.mobile.android.motion.data.model.Geofence
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.helper.FlavourManager
import io.moj.mobile.android.motion.helper.FlavourManager.TMobileType
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.alexa.AlexaInfoActivity
import io.moj.mobile.android.motion.ui.debug.DebugInfoActivity
import io.moj.mobile.android.motion.ui.featureNavigation.CustomUserNavigationFeatureNavigator
import io.moj.mobile.android.motion.ui.featureNavigation.OnboardingTutorialActivityFeatureNavigator
import io.moj.mobile.android.motion.ui.features.common.roadside.GetStringStorageCallback
import io.moj.mobile.android.motion.ui.home.HomeActivity
import io.moj.mobile.android.motion.ui.home.misc.InfoActivity
import io.moj.mobile.android.motion.ui.settings.SettingsActivity
import io.moj.mobile.android.motion.ui.settings.geofence.GeofenceActivity
import io.moj.mobile.android.motion.ui.shared.TermsActivity
import io.moj.mobile.android.motion.ui.shared.ThreeOptionBottomSheetFragment
import io.moj.mobile.android.motion.util.CustomerSupportUtils
import io.moj.mobile.android.motion.util.UrlUtils
import io.moj.mobile.android.motion.util.getDeviceConnectionList
import io.moj.mobile.module.utility.android.extension.getTAG
import io.moj.mobile.module.utility.android.os.PermissionUtils

import org.koin.android.ext.android.get

class NavigationFragment : BaseFragment(),
    NavigationAdapter.OnNavigationListener,
    GeofencesLoaderCallback.Listener,
    GetStringStorageCallback.Listener,
    AssetDeviceMapLoaderCallbacks.Listener,
    // Implement the Supportable interface
    CustomerSupportUtils.Supportable,
    ThreeOptionBottomSheetFragment.OnDeviceOptionListener{

    /**
     * Set in onCreateView; any use before the view is created throws.
     */
    private lateinit var root: View
    private lateinit var navPresenter: NavigationPresenter
    private var hasGeofences: Boolean = false
    /**
     * Null means the stored terms choice is not yet known; true or false come from remote storage
     * or from the terms screen's result.
     */
    private var isPrivacyTermsAccepted: Boolean? = null
    private var assetDeviceMap: AssetDeviceMap? = null
    private var customUserNavigation: CustomUserNavigation? = null

    /**
     * Zero until the user picks a brand in the bottom sheet; contactRes returns it as-is for
     * TmusMetro users, so it may still be zero then.
     */
    private var selectedBrandHelpAndFeedbackResId = 0

    /**
     * Built on first use, so the support helper is only created once the help flow needs it, with
     * this fragment as its Supportable.
     */
    private val contactSupport by lazy {
        CustomerSupportUtils.CustomerSupportFactory
            .create(this)
    }

    override fun getContactSupportFragment(): Fragment = this

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_navigation, container, false)

        // Without arguments, or without the key, the presenter gets MINIMAL_MENU.
        navPresenter = NavigationPresenter(root, this,
            arguments?.getInt(ARG_MENU, MINIMAL_MENU) ?: MINIMAL_MENU
        )
        // May yield null, in which case the CUSTOM_URL items do nothing.
        customUserNavigation = CustomUserNavigationFeatureNavigator(root.context).newInstance()

        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The geofence loader is bound on every creation: after a restore, initLoader hands the
        // kept loader to this fragment's new callbacks. The terms lookup runs only on first
        // creation, so after a recreation isPrivacyTermsAccepted keeps its default until something
        // else sets it.
        context?.let {
            loaderManager
                .initLoader(LOADER_ID_GEOFENCES, Bundle.EMPTY,
                    GeofencesLoaderCallback.newInstance(it, this)
                )
        }
        // The key is read from USER storage for the primary user.
        // StorageUpdateDataPersistingCallback wraps GetStringStorageCallback, and that wrapped
        // callback reports to this fragment through onApiStorageSuccess or onApiStorageError.
        if (savedInstanceState == null && context != null) {
            val termsURL = getString(R.string.home_forced_terms_acceptance_url)
            // An empty forced-terms URL resource ends onActivityCreated here, so no terms lookup
            // is made.
            if (!termsURL.isNotEmpty()) return
            val userID = Preference.PRIMARY_USER.getValue(context!!)
            val tosKey = context!!.getString(R.string.marketing_consent_terms_acceptance_key)
            get<MojioClient>().storage()
                .getStorageValue(Resource.USER.path, userID, tosKey)
                .enqueue(
                    StorageUpdateDataPersistingCallback(
                        app!!,
                        tosKey,
                        GetStringStorageCallback(
                            context,
                            this,
                            tosKey,
                            getTAG()
                        )
                    )
                )
        }
    }

    override fun onResume() {
        super.onResume()

        if (context != null) {
            // Runs on every resume; with the same ID, initLoader keeps the existing loader and
            // attaches this new callbacks object, which gets the data at once if the loader
            // already has it.
            loaderManager
                .initLoader(LOADER_ID_ASSET_DEVICE_MAP, Bundle.EMPTY,
                    AssetDeviceMapLoaderCallbacks(context!!, this)
                )
        }
    }

    override fun onGeofenceListLoaded(geofences: List<Geofence>?) {
        // Null and empty lists both give false, which GeofenceActivity receives when the GEOFENCES
        // item is opened.
        hasGeofences = geofences != null && !geofences.isEmpty()
    }

    override fun onApiStorageSuccess(storageKey: String, value: String?) {
        // Only the terms-acceptance key is handled; if the fragment is detached, context is null
        // and nothing matches.
        if (storageKey == context?.getString(R.string.marketing_consent_terms_acceptance_key)) {
            if (value != null) {
                // we already have the user's tos preference saved either as
                // accepted or declined
                isPrivacyTermsAccepted = value == "accepted"
            } else {
                // we don't have the user's tos preference
                // Show the TOS screen
                context?.let {
                    // The terms screen gets the current flag, which is still null here unless an
                    // earlier result set it; its answer arrives in onActivityResult under
                    // REQUEST_CODE_PRIVACY_TOS.
                    startActivityForResult(
                        TermsActivity.newIntentForPrivacyTerms(
                            it,
                            isPrivacyTermsAccepted
                        ),
                        REQUEST_CODE_PRIVACY_TOS
                    )
                }
            }
        }
    }

    /**
     * Failures leave isPrivacyTermsAccepted as it was and show nothing.
     */
    override fun onApiStorageError(storageKey: String) {
    }

    fun scrollToTop() {
        navPresenter.scrollToTop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CODE_PRIVACY_TOS -> {
                // A result with no data intent is ignored, so neither the flag nor storage
                // changes.
                if (data != null) {
                    isPrivacyTermsAccepted = resultCode == RESULT_OK
                    val context = context
                    val tosKey = getString(R.string.marketing_consent_terms_acceptance_key)
                    // The same RESULT_OK test is persisted, keeping storage in step with the
                    // in-memory flag.
                    StorageHelper.updateTosStatus(context, tosKey, resultCode == RESULT_OK)
                }
            }
            else -> {
            }
        }
    }

    override fun onNavigationItemSelected(item: NavigationItem) {
        // A detached fragment ignores the tap, and onNavigation is not called either.
        val context = context ?: return
        when (item) {
            NavigationItem.ACCOUNT -> {
                trackEvent(Event.NAVIGATION_MENU_ACCOUNT_SETTINGS_TAPPED)
                val selectedUserId = Preference.PRIMARY_USER.getValue(context)
                // With no primary user stored, the account item opens nothing.
                if (selectedUserId != null) {
                    startActivity(
                        SettingsActivity.newAccountIntent(
                            context,
                            selectedUserId,
                            arguments?.getInt(ARG_MENU, MINIMAL_MENU) ?: MINIMAL_MENU
                        )
                    )
                }
            }
            NavigationItem.APPOINTMENTS ->{
                trackEvent(Event.NAVIGATION_MENU_APPOINTMENTS_TAPPED)
                getContext()?.let {
                    it.startActivity(SettingsActivity.newIntentForAppointments(it))
                }
            }
            NavigationItem.PROMOTIONAL_OFFERS -> {
                Toast.makeText(root.context, "Not implemented", Toast.LENGTH_SHORT).show()
                trackEvent(Event.NAVIGATION_MENU_PROMOTIONAL_OFFERS_TAPPED)
            }
            NavigationItem.DEVICES -> {
                trackEvent(Event.NAVIGATION_MENU_DEVICES_TAPPED)
                startActivity(SettingsActivity.newDevicesIntent(context))
            }
            NavigationItem.NOTIFICATIONS -> {
                trackEvent(Event.NAVIGATION_MENU_NOTIFICATIONS_TAPPED)

                val deviceList = assetDeviceMap?.getDeviceConnectionList(context)
                val connectedList = deviceList?.filter {
                    it.connectionState == DeviceConnection.ConnectionState.CONNECTED
                }
                // Counts only CONNECTED devices. Two connected devices give a count of 2, so the
                // asset selector opens. With 0 or 1 connected, or with no map yet, notifications
                // open for the selected asset.
                val count = connectedList?.size ?: 0
                if (count > 1) {
                    startActivity(
                        SettingsActivity.newNotificationsAssetSelectorIntent(
                            context
                        )
                    )
                } else {
                    // The selected asset ID preference is resolved against the loaded map. If the
                    // map or the asset is missing, no screen starts; the device ID passed along
                    // may be null.
                    val selectedAssetId = assetDeviceMap?.getAsset(Preference.SELECTED_ASSET.getValue(context))?.id
                    if (selectedAssetId != null) {
                        startActivity(
                            SettingsActivity.newNotificationsIntent(
                                activity,
                                selectedAssetId,
                                assetDeviceMap?.getDeviceWithAssetId(selectedAssetId)?.id
                            )
                        )
                    }
                }
            }
            NavigationItem.GEOFENCES -> {
                trackEvent(Event.NAVIGATION_MENU_GEOFENCES_TAPPED)
                // Uses the last geofence loader result, which is false until the loader reports.
                startActivity(GeofenceActivity.newIntent(context, hasGeofences))
            }
            NavigationItem.ALEXA -> {
                trackEvent(Event.NAVIGATION_MENU_ALEXA_TAPPED)
                startActivity(AlexaInfoActivity.newIntent(context))
            }
            NavigationItem.TUTORIAL -> {
                trackEvent(Event.NAVIGATION_MENU_TUTORIAL_TAPPED)
                OnboardingTutorialActivityFeatureNavigator(context).newIntent()?.let {
                    startActivity(it)
                }
            }
            NavigationItem.BROWSE_FAQ -> {
                // Opens the Intercom help center directly, with no analytics event.
                Intercom.client().displayHelpCenter()
            }
            NavigationItem.HELP_AND_FEEDBACK -> {
                // check if we know the user's type
                // if we don't let them choose
                val brandResId = app?.get<FlavourManager>()?.mojioBrandManager?.lastKnownTMobileType?.dnsResId
                    ?: R.string.about_dns_url
                // The chooser is shown only when a known type has a zero dnsResId and the fragment
                // is resumed; otherwise the flow proceeds without a brand choice.
                if (brandResId == 0 && isResumed) {
                    // show the device brand selection
                    val brandOption1 = getString(R.string.tmus_brand_option)
                    val brandOption2 = getString(R.string.metro_brand_option)
                    val brandOptionCancel = getString(R.string.cancel_brand_option)

                    // show the choice
                    val optionFragment = ThreeOptionBottomSheetFragment.newInstance("",
                        brandOption1,
                        brandOption2,
                        brandOptionCancel)
                    // The listener is set right after show, so onOptionOne/Two/ThreeSelected reach
                    // this fragment.
                    optionFragment.show(fragmentManager!!, getString(R.string.timeline_select_an_option))
                    optionFragment.setListener(this)
                } else {
                    // we know the type of user, so we can proceed
                    // with opening the URL
                    goHelpAndFeedback(context)
                }
            }
            NavigationItem.ADDITIONAL_INFO -> {
                trackEvent(Event.NAVIGATION_MENU_ADDITIONAL_INFO_TAPPED)
                startActivity(InfoActivity.newIntent(context))
            }
            NavigationItem.DATA_PRIVACY -> {
                UrlUtils.launch(
                    context,
                    R.string.data_privacy_url,
                    R.string.nav_data_privacy,
                    Event.NAVIGATION_DATA_PRIVACY_BACK_TAPPED)
                trackEvent(Event.NAVIGATION_MENU_DATA_PRIVACY_TAPPED)
            }
            NavigationItem.MARKETING_OPT_IN -> {
                // Reuses the terms screen with the current flag; the answer is stored through the
                // same onActivityResult branch as the forced-terms flow.
                startActivityForResult(
                    TermsActivity.newIntentForPrivacyTerms(context, isPrivacyTermsAccepted),
                    REQUEST_CODE_PRIVACY_TOS)
            }
            NavigationItem.ABOUT -> {
                trackEvent(Event.NAVIGATION_MENU_ABOUT_TAPPED)
                getContext()?.let {
                    it.startActivity(SettingsActivity.newAboutIntent(it))
                }
            }
            NavigationItem.NETWORK -> {
                getContext()?.let {
                    it.startActivity(DebugInfoActivity.newIntent(it, "Network"))
                }
            }
            NavigationItem.ANALYTICS -> {
                getContext()?.let {
                    it.startActivity(DebugInfoActivity.newIntent(it, "Analytics"))
                }
            }
            NavigationItem.THIRD_PARTY_APPS -> {
                trackEvent(Event.NAVIGATION_THIRD_PARTY_APPS)
                val url = getString(R.string.third_party_apps_url)
                // An empty URL resource makes this item a no-op apart from tracking.
                if (!TextUtils.isEmpty(url)) getContext()?.let {
                    UrlUtils.launch(it, url)
                }
            }
            NavigationItem.CUSTOM_URL_1 -> {
                // The device linked to the selected asset supplies the IMEI; it is null when there
                // is no map or no such device.
                val asset = assetDeviceMap?.getDeviceWithAssetId(Preference.SELECTED_ASSET.getValue(context))
                customUserNavigation?.openFistLink(asset?.imei)
            }
            NavigationItem.CUSTOM_URL_2 -> {
                customUserNavigation?.openSecondLink()
            }
            NavigationItem.CUSTOM_URL_3 -> {
                customUserNavigation?.openThirdLink()
            }
            else -> {

            }
        }
        // Runs after every handled item, including the else branch. The cast throws if the host is
        // not a HomeActivity.
        getHomeActivity().onNavigation()
    }

    private fun goHelpAndFeedback(context: Context) {
        trackEvent(Event.NAVIGATION_MENU_HELP_AND_FEEDBACK_TAPPED)
        // There are three fallbacks in order: the in-app help page when the flag is on, then
        // direct contact if possible, otherwise a CALL_PHONE request whose answer is handled in
        // onRequestPermissionsResult.
        if (resources.getBoolean(R.bool.help_feedback_page_enabled)) {
            startActivity(SettingsActivity.newHelpAndFeedbackIntent(context))
        } else if (contactSupport.canContact()) {
            contactSupport.contactSupport()
        } else {
            requestPermissions(arrayOf(Manifest.permission.CALL_PHONE),
                REQUEST_CODE_REQUEST_PERMISSIONS
            )
        }
    }

    override val contactRes: Int
        get() {
            // For TmusMetro users the brand picked in the bottom sheet decides the contact; other
            // types use their own helpAndFeedback resource, and an unknown type uses
            // customer_support_contact.
            if (get<FlavourManager>().mojioBrandManager.lastKnownTMobileType == TMobileType.TmusMetro) {
                return selectedBrandHelpAndFeedbackResId
            }
            return app?.get<FlavourManager>()?.mojioBrandManager?.lastKnownTMobileType
                ?.helpAndFeedback
                ?: R.string.customer_support_contact
        }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        when (requestCode) {
            REQUEST_CODE_REQUEST_PERMISSIONS -> {
                // Contact starts only if CALL_PHONE is now held; a denial ends the flow silently.
                val context = context!!
                if (PermissionUtils.hasPermission(
                        context,
                        Manifest.permission.CALL_PHONE
                    )
                ) {
                    contactSupport.contactSupport()
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * The stored map is replaced on each load, null included. The NOTIFICATIONS and CUSTOM_URL_1
     * items then read it.
     */
    override fun onAssetDeviceMapLoaded(assetDeviceMap: AssetDeviceMap?, isFirstLoad: Boolean) {
        this.assetDeviceMap = assetDeviceMap
        // Only Mojio devices that carry a non-null mojio are passed to brand detection. This is
        // the same brand manager whose lastKnownTMobileType the help flow reads.
        this.assetDeviceMap?.devices?.let { devices ->
            val mojioList = devices.filter {
                it.isMojio
            }.mapNotNull { it.mojio }

            // using the list of mojios to detect if any of the assets
            // originate from a tmus or metro type brand
            get<FlavourManager>()
                .mojioBrandManager
                .detectTMobileBrandByMojios(mojioList)
        }
    }

    /**
     * Throws ClassCastException when detached or hosted by another activity type.
     */
    private fun getHomeActivity(): HomeActivity = activity as HomeActivity

    override fun onOptionThreeSelected() {
        // Send analytics about the cancellation of help and feedback
        // flow.
        trackEvent(Event.NAVIGATION_MENU_HELP_AND_FEEDBACK_CANCEL_TAPPED)
    }

    /**
     * Storing TmusOnly's resource before goHelpAndFeedback lets contactRes return it during the
     * contact step.
     */
    override fun onOptionOneSelected() {
        // Track the selection of TMUS.
        selectedBrandHelpAndFeedbackResId = TMobileType.TmusOnly.helpAndFeedback
        trackEvent(Event.NAVIGATION_MENU_HELP_AND_FEEDBACK_TMOBILE_TAPPED)

        // continue to help and feedback
        context?.let { goHelpAndFeedback(it) }
    }

    override fun onOptionTwoSelected() {
        // Track the selection of Metro.
        selectedBrandHelpAndFeedbackResId = TMobileType.MetroOnly.helpAndFeedback
        trackEvent(Event.NAVIGATION_MENU_HELP_AND_FEEDBACK_METRO_TAPPED)

        // continue to help and feedback
        context?.let { goHelpAndFeedback(it) }
    }

    companion object {

        val TAG: String = NavigationFragment::class.java.simpleName

        /**
         * Each loader needs an ID that is distinct within this fragment's LoaderManager.
         */
        private const val LOADER_ID_GEOFENCES = 1
        private const val LOADER_ID_ASSET_DEVICE_MAP = 3
        /**
         * This request code tags both terms-screen launches, so a single onActivityResult branch
         * handles them.
         */
        private const val REQUEST_CODE_PRIVACY_TOS = 100
        private const val REQUEST_CODE_REQUEST_PERMISSIONS = 0
        private const val ARG_MENU = "ARG_MENU"

        /**
         * Menu variants are passed to NavigationPresenter and to the account settings intent.
         */
        const val MINIMAL_MENU = 0
        const val MINIMAL_MENU_WITH_DEVICES = 1
        const val FULL_MENU = 2

        /**
         * The menu is kept in the arguments so it is read again when the system recreates the
         * fragment.
         */
        fun newInstance(menu: Int): NavigationFragment {
            val fragment = NavigationFragment()
            val args = Bundle()
            args.putInt(ARG_MENU, menu)
            fragment.arguments = args
            return fragment
        }
    }
}
