/*
 * Drives the About settings screen, where a presenter built on the inflated view reports each tap
 * back to this fragment. Most taps log an analytics event and open a link through UrlUtils. When a
 * forced-terms URL is configured, creation fetches the user's marketing-consent value from server
 * storage. The reply either sets the cached acceptance state or opens TermsActivity, and that
 * screen's result is passed to StorageHelper. The DNS link follows the last known brand type, or a
 * bottom sheet lets the user pick the brand.
 */
package io.moj.mobile.android.motion.ui.settings.about

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.moj.java.sdk.Resource
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.StorageUpdateDataPersistingCallback
import io.moj.mobile.android.motion.data.helper.StorageHelper
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.helper.FlavourManager
import io.moj.mobile.android.motion.ui.features.common.roadside.GetStringStorageCallback
import io.moj.mobile.android.motion.ui.settings.SettingsActivity
import io.moj.mobile.android.motion.ui.settings.SettingsFragment
import io.moj.mobile.android.motion.ui.shared.TermsActivity
import io.moj.mobile.android.motion.ui.shared.ThreeOptionBottomSheetFragment
import io.moj.mobile.android.motion.util.UrlUtils
import io.moj.mobile.android.motion.util.extension.getBoolean
import io.moj.mobile.module.utility.android.extension.getTAG
import org.koin.android.ext.android.getKoin

class SettingsAboutFragment : SettingsFragment(), SettingsAboutPresenter.OnClickListener,
    GetStringStorageCallback.Listener, UrlUtils.OnUrlRetrievedCallback,
    ThreeOptionBottomSheetFragment.OnDeviceOptionListener {

    /**
     * Stays null until a server reply or a terms-screen result sets it, and is passed as is to
     * TermsActivity, so null reaches it while nothing is known.
     */
    private var isPrivacyTermsAccepted: Boolean? = null

    override val titleResId: Int
        get() = R.string.settings_about_title

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_settings_about, container, false)
        // The presenter is held only locally, and this fragment receives its taps through
        // setOnClickListener.
        val presenter = SettingsAboutPresenter(view)
        presenter.setOnClickListener(this)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // With an empty forced-terms URL resource, no server lookup is made and
        // isPrivacyTermsAccepted stays null.
        if (getString(R.string.home_forced_terms_acceptance_url).isNotEmpty()) {
            val userValue = Preference.PRIMARY_USER.getValue(context!!)

            val tosKeyForFetchingServer =
                context!!.getString(R.string.marketing_consent_terms_acceptance_key)

            // Query Server
            val call = getKoin().rootScope.get<MojioClient>()
                .storage().getStorageValue(Resource.USER.path, userValue, tosKeyForFetchingServer)
            // GetStringStorageCallback gets this fragment as its listener, so the result comes
            // back through onApiStorageSuccess or onApiStorageError together with the key.
            call.enqueue(
                StorageUpdateDataPersistingCallback(app!!, tosKeyForFetchingServer,
                    GetStringStorageCallback(context, this, tosKeyForFetchingServer, getTAG()))
            )
        }
    }

    override fun onApiStorageSuccess(storageKey: String, value: String?) {
        val tosKeyForFetchingServer = context?.getString(R.string.marketing_consent_terms_acceptance_key)
        // Only the marketing-consent key is handled, and replies for any other key are ignored.
        if (storageKey == tosKeyForFetchingServer) {
            if (value != null) {
                // Only the exact value "accepted" counts as accepted, and any other non-null value
                // sets false.
                isPrivacyTermsAccepted = value == "accepted"
            } else {
                // With no stored value, the terms screen opens straight away with the current
                // cached state.
                context?.let { context ->
                    startActivityForResult(
                        TermsActivity.newIntentForPrivacyTerms(context, isPrivacyTermsAccepted),
                        REQUEST_CODE_PRIVACY_TOS
                    )
                }
            }
        }
    }

    override fun getBackTappedEvent(): Event {
        return Event.ABOUT_BACK_TAPPED
    }

    override fun onTermsOfServiceClicked() {
        trackEvent(Event.ABOUT_TOS_TAPPED)

        context?.let {
            // A boolean resource chooses between resolving the URL from an XML document and
            // launching the string resource directly. The XML path delivers its result in
            // onUrlRetrieved.
            if (it.getBoolean(R.bool.about_terms_url_parse_xml_for_url)) {
                UrlUtils.getUrlFromXml(this, getString(R.string.about_terms_url_xml))
            } else {
                UrlUtils.launch(it,
                    R.string.about_terms_url, R.string.settings_about_terms_and_conditions,
                    Event.ABOUT_TERMS_AND_CONDITIONS_BACK_TAPPED
                )
            }
        }
    }

    override fun onPrivacyPolicyClicked() {
        trackEvent(Event.ABOUT_PRIVACY_POLICY_TAPPED)

        context?.let {
            UrlUtils.launch(
                it,
                R.string.about_privacy_url, R.string.settings_about_privacy, Event.ABOUT_PRIVACY_BACK_TAPPED
            )
        }
    }

    override fun onMarketingClicked() {
        trackEvent(Event.ABOUT_PRIVACY_POLICY_TAPPED)

        context?.let {
            // The request code lets onActivityResult recognise this result. The same launch also
            // happens from onApiStorageSuccess.
            startActivityForResult(
                TermsActivity.newIntentForPrivacyTerms(it, isPrivacyTermsAccepted),
                REQUEST_CODE_PRIVACY_TOS
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results without an Intent are ignored, so a terms screen closed without returning data
        // changes nothing.
        if (requestCode == REQUEST_CODE_PRIVACY_TOS && data != null) {
            // RESULT_OK counts as accepted and any other code as declined. The same boolean is
            // cached here and handed to StorageHelper under the consent key.
            isPrivacyTermsAccepted = (resultCode == Activity.RESULT_OK)
            val tosKeyForFetchingServer = getString(R.string.marketing_consent_terms_acceptance_key)
            StorageHelper.updateTosStatus(context, tosKeyForFetchingServer, resultCode == Activity.RESULT_OK)
        }
    }

    override fun onBusinessCustomersClicked() {
    }

    override fun onSiteClicked() {
        trackEvent(Event.ABOUT_MOJO_TAPPED)

        context?.let {
            UrlUtils.launch(it, R.string.about_mojio_url)
        }
    }

    override fun onLicenseClicked() {
        context?.let {
            UrlUtils.launch(
                it,
                R.string.about_license_url, R.string.settings_about_license, Event.ABOUT_LICENSE_BACK_TAPPED
            )
        }
    }

    override fun onDNSClicked() {
        // Starts from the default DNS link, replaced by dnsResId of the last known brand type. A
        // null anywhere in the chain keeps the default.
        var resId = R.string.about_dns_url
        app?.getKoin()?.rootScope?.get<FlavourManager>()?.mojioBrandManager?.lastKnownTMobileType?.let {
            resId = it.dnsResId
        }

        // A resource id of 0 leaves no link to open, so while resumed the user picks a brand in a
        // bottom sheet with an empty title.
        if (resId == 0 && isResumed) {
            val tmusString = getString(R.string.tmus_brand_option)
            val metroString = getString(R.string.metro_brand_option)
            val cancelString = getString(R.string.cancel_brand_option)
            val dialog =
                ThreeOptionBottomSheetFragment.newInstance("", tmusString, metroString, cancelString)
            dialog.show(fragmentManager!!, getString(R.string.timeline_select_an_option))
            // The first option is the first brand label and the second option the second, matching
            // onOptionOneSelected and onOptionTwoSelected.
            dialog.setListener(this)
        } else {
            context?.let {
                UrlUtils.launch(it, resId)
            }
        }
    }

    override fun onOptionOneSelected() {
        trackEvent(Event.ABOUT_DNS_TMOBILE_TAPPED)
        // Opens the fixed link for the chosen brand without storing the choice here.
        context?.let { UrlUtils.launch(it, FlavourManager.TMobileType.TmusOnly.dnsResId) }
    }

    override fun onOptionTwoSelected() {
        trackEvent(Event.ABOUT_DNS_METRO_TAPPED)
        context?.let { UrlUtils.launch(it, FlavourManager.TMobileType.MetroOnly.dnsResId) }
    }

    override fun onOptionThreeSelected() {
        // Cancelling only logs the event and opens nothing.
        trackEvent(Event.ABOUT_DNS_CANCEL_TAPPED)
    }

    override fun onPrivacyCenterClicked() {
        context?.let {
            UrlUtils.launch(
                it, R.string.about_privacy_center_url
            )
        }
    }

    override fun onInfoFaqClicked() {
        context?.let {
            UrlUtils.launch(
                it,
                R.string.about_info_faq_url, R.string.settings_about_info_and_faq,
                Event.ABOUT_INFO_AND_FAQ_BACK_TAPPED
            )
        }
    }

    override fun onGoogleMapCopyrightClicked() {
        context?.let {
            UrlUtils.launch(
                it,
                R.string.settings_about_google_map_license,
                R.string.settings_about_google_map_copyright,
                Event.ABOUT_GOOGLE_MAP_LICENSE_BACK_TAPPED
            )
        }
    }

    /**
     * Receives the URL resolved from XML for the terms link, and drops it if the fragment is
     * detached by then.
     */
    override fun onUrlRetrieved(url: String) {
        context?.let {
            UrlUtils.launch(it, url)
        }
    }

    override fun onRescindingContentClicked() {
        context?.let {
            startActivity(SettingsActivity.newRescindingConsentIntent(it))
        }
    }

    /**
     * A failed lookup leaves isPrivacyTermsAccepted unchanged and opens no screen.
     */
    override fun onApiStorageError(storageKey: String) {
        // ignored
    }

    companion object {

        /**
         * Shared by both TermsActivity launches and matched in onActivityResult.
         */
        private const val REQUEST_CODE_PRIVACY_TOS = 100
    }
}
