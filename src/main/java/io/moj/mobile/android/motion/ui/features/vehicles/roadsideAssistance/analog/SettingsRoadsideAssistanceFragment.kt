/*
 * Shows the roadside assistance screen for one vehicle, in one of three states chosen from the
 * fragment arguments: a terms-of-service consent step, a "call now" analog screen, or an
 * unable-to-connect error. The companion factories fill the Bundle, onCreateView reads it once
 * into fields, and then either setupTosCheckbox or setupViews configures the views under root.
 * Accepting the terms in TermsActivity returns through onActivityResult, which stores the
 * acceptance and either enables the analog call UI or starts AllstateStartFlowHelper for the
 * loaded vehicle. Call and support actions go through runtime CALL_PHONE permission requests, and
 * onRequestPermissionsResult resumes the action once permission is present.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.analog

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import androidx.fragment.app.Fragment

import io.moj.java.sdk.logging.Log
import io.moj.java.sdk.model.User
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.helper.StorageHelper
import io.moj.mobile.android.motion.data.model.DecoratedVehicle
import io.moj.mobile.android.motion.data.model.allstate.AllstateRequest
import io.moj.mobile.android.motion.ui.WebViewActivity
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.AllstateStartFlowHelper
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.BaseAllstateVehicleUserFragment
import io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance.RoadsideAssistanceActivity
import io.moj.mobile.android.motion.ui.shared.NoUnderlineURLSpan
import io.moj.mobile.android.motion.ui.shared.TermsActivity
import io.moj.mobile.android.motion.util.CustomerSupportUtils
import io.moj.mobile.android.motion.util.SpanUtils
import io.moj.mobile.android.motion.util.UrlUtils
import io.moj.mobile.android.motion.util.weak
import io.moj.mobile.module.utility.android.extension.resolveColorAttr
import io.moj.mobile.module.utility.android.extension.visible
import io.moj.mobile.module.utility.android.os.HtmlUtils

import org.koin.android.ext.android.get

/**
 * Acts as the click listener for the call, learn-more and terms checkbox views, as the callback
 * target of AllstateStartFlowHelper, and as the Supportable handed to CustomerSupportUtils.
 */
class SettingsRoadsideAssistanceFragment: BaseAllstateVehicleUserFragment(),
        View.OnClickListener,
        AllstateStartFlowHelper.Listener,
        CustomerSupportUtils.Supportable {

    /**
     * Holds this fragment through ContactSupportClickListener's weak delegate rather than as a
     * direct reference.
     */
    private val contactSupportClickListener = ContactSupportClickListener(this)
    /**
     * Set by onDecoratedVehicleLoaded; while still null, accepting the terms outside the analog
     * flow starts no Allstate flow.
     */
    private var selectedVehicle: DecoratedVehicle? = null
    private var user: User? = null

    private lateinit var root: View

    private var descriptionTextView: TextView? = null
    private var termsCheckbox: CheckBox? = null

    /**
     * These two flags are read only by setupViews and showUnableToConnect, and only when the terms
     * arrive already accepted.
     */
    private var isNoPairedDevices = false
    private var isNoClaimedDevices = false

    /**
     * Also decides onBackPressed: when true, back closes the whole roadside assistance activity.
     */
    private var isAnalogFlow = false
    /**
     * Every view lookup in this class goes through root, so root must be inflated before
     * setupTosCheckbox, setupViews or any later callback runs.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = inflater.inflate(R.layout.fragment_settings_roadside_assistance_analog, container, false)

        // All three flags default to false when their key is missing, as in the Bundle built by
        // newAdacArguments.
        isAnalogFlow = arguments?.getBoolean(ARG_IS_ANALOG_FLOW, false)!!
        isNoPairedDevices = arguments!!.getBoolean(ARG_ERROR_NO_PAIRED_DEVICES, false)
        isNoClaimedDevices = arguments!!.getBoolean(ARG_ERROR_NO_CLAIMED_DEVICES, false)

        // vehicleId is a field inherited from the base fragment; it is set here from the arguments
        // before any view setup runs.
        vehicleId = arguments?.getString(ARG_VEHICLE_ID)

        descriptionTextView = root.findViewById(R.id.txt_agree_tos_description)
        getAllstateActivity()?.setTitle(getTitleResId())

        // Picks the branch: without accepted terms only the consent UI is built, and setupViews
        // runs only when the terms were already accepted (the error Bundles always set this to
        // true).
        val tosAccepted = arguments?.getBoolean(ARG_TOS_ACCEPTED, false)!!

        if (!tosAccepted) {
            setupTosCheckbox()
        }
        else{
            setupViews()
        }

        return root
    }

    /**
     * Returning true marks the back press as handled after the activity is finished; outside the
     * analog flow the base class decides.
     */
    override fun onBackPressed(): Boolean =
            if (isAnalogFlow) {
                getAllstateActivity()?.finish()
                true
            } else {
                super.onBackPressed()
            }

    /**
     * No branch matches when the terms are accepted but neither the analog flag nor an error flag
     * is set, so the layout keeps its inflated state.
     */
    private fun setupViews() {
        when {
            isAnalogFlow -> {
                descriptionTextView?.setText(R.string.allstate_analog_service_msg)
                enableAnalogRoadsideAssistance()
            }
            // Trace for newPairDevicesErrorArgs: tosAccepted is true and isAnalogFlow is false, so
            // this branch runs and the unable-to-connect error is shown.
            isNoPairedDevices || isNoClaimedDevices -> {
                showUnableToConnect()
            }
        }
    }

    override fun getTitleResId() = R.string.roadside_assistance_title

    /**
     * Builds the consent footer: the HTML legal text gets clickable spans for the terms, privacy
     * policy and, optionally, product site, and the top image is swapped for the bottom image and
     * flex spacer.
     */
    private fun setupTosCheckbox() {
        val linkView = root.findViewById<TextView>(R.id.txt_tos)
        val linkText = getString(R.string.roadside_assistance_legal_footer)
        // A Spannable copy is needed so NoUnderlineURLSpan.link can attach spans to the parsed
        // HTML text.
        val linkBuilder = Spannable.Factory.getInstance()
                .newSpannable(HtmlUtils.fromHtml(linkText))
        termsCheckbox = root.findViewById(R.id.check_tos)
        termsCheckbox!!.setOnClickListener(this)

        // A StringIndexOutOfBoundsException from either link call is caught here, so the rest of
        // the setup still runs.
        try {
            val tosText = getString(R.string.roadside_assistance_legal_footer_linked_tos)
            // Falls back to -1 when the fragment has no context.
            val linkColor = context?.resolveColorAttr(R.attr.textLinkColor) ?: -1
            NoUnderlineURLSpan.link(linkBuilder, tosText, true, linkColor,
                                    object: View.OnClickListener {
                                        override fun onClick(view: View) {
                                            context?.let { context ->
                                                trackEvent(Event.SETTINGS_ROADSIDE_ASSISTANCE_TAP_TOS)
                                                startActivityForResult(TermsActivity.newTermsIntentForRoadsideAssistance(context),
                                                                       REQUEST_CODE_TOS)
                                            }
                                        }
                                    })

            val privacyPolicyText = getString(R.string.roadside_assistance_legal_footer_linked_privacy_policy)
            NoUnderlineURLSpan.link(linkBuilder, privacyPolicyText, true, linkColor,
                                    object: View.OnClickListener {
                                        override fun onClick(view: View) {
                                            context?.let { context ->
                                                startActivityForResult(TermsActivity.newPrivacyPolicyIntentForRoadsideAssistance(context),
                                                                       REQUEST_CODE_PRIVACY_POLICY)
                                            }
                                        }
                                    })
        } catch (e: StringIndexOutOfBoundsException) {}

        // These views are switched back by enableAnalogRoadsideAssistance once the call UI is
        // shown.
        root.findViewById<View>(R.id.txt_allstate_tos_image).visible(false)
        root.findViewById<View>(R.id.txt_allstate_tos_image_bottom).visible(true)
        root.findViewById<View>(R.id.viewFlex).visible(true)

        // The app name is formatted into the help description, and the result is parsed as HTML.
        val manufacturer = getString(R.string.app_name)
        val tosMsg = root.findViewById<TextView>(R.id.txt_allstate_tos_msg)
        val formattedDescription = getString(R.string.roadside_assistance_help_description, manufacturer)
        tosMsg.text = Html.fromHtml(formattedDescription)

        // The product-site link is added only when the roadside_product_url resource is non-empty.
        if (!TextUtils.isEmpty(getString(R.string.roadside_product_url))) {
            try {
                val linkedText = getString(R.string.roadside_assistance_legal_footer_linked_product_site)
                NoUnderlineURLSpan.link(linkBuilder, linkedText, false, object : View.OnClickListener {
                    override fun onClick(v: View) {
                        context?.let { context ->
                            startActivity(WebViewActivity.newIntent(context,
                                    getString(R.string.roadside_product_url),
                                    getString(R.string.roadside_assistance_product_site_header),
                                    getScreenKey(),
                                    Event.NULL))
                        }
                    }
                })
            } catch (e: StringIndexOutOfBoundsException) {}
        }

        // Assigned after every link call, so the text view receives the spannable with all spans
        // already attached.
        linkView.text = linkBuilder
        // LinkMovementMethod is what lets the ClickableSpans in the footer receive taps; without
        // it the links would not respond.
        linkView.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onClick(view: View) {
        // Dispatch by view id: the call button and learn-more link have their own branches, and
        // any other view wired to this listener, in practice the terms checkbox, opens the terms
        // only when the click leaves it checked. Unchecking does nothing here.
        context?.let { context ->
            when (view.id) {
                R.id.btn_action -> {
                    trackEvent(Event.ROADSIDE_ASSISTANCE_CALL_NOW_TAPPED)
                    // Without CALL_PHONE the call resumes in onRequestPermissionsResult under
                    // REQUEST_CODE_REQUEST_PERMISSIONS.
                    if (hasCallPhonePermissions())
                        callAllState()
                    else
                        requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), REQUEST_CODE_REQUEST_PERMISSIONS)
                }

                R.id.txt_learn_more -> UrlUtils.launch(context, R.string.roadside_product_url)

                else -> if (termsCheckbox?.isChecked == true) {
                    trackEvent(Event.SETTINGS_ROADSIDE_ASSISTANCE_TAP_TOS)
                    startActivityForResult(TermsActivity.newTermsIntentForRoadsideAssistance(context), REQUEST_CODE_TOS)
                }
            }
        }
    }

    /**
     * Lets CustomerSupportFactory.create work with this fragment as the Supportable.
     */
    override fun getContactSupportFragment(): Fragment {
        return this
    }

    override fun onDecoratedVehicleLoaded(decoratedVehicle: DecoratedVehicle) {
        selectedVehicle = decoratedVehicle
    }

    /**
     * Passes the initial Allstate request to the hosting activity, which continues from there.
     */
    override fun onApiGetSuccess(initialAllstateRequest: AllstateRequest) {
        getAllstateActivity()?.onAccountRetrieved(initialAllstateRequest)
    }

    override fun onApiGetError(throwable: Throwable) {}

    override fun onUserLoaded(user: User?) {
        this.user = user
    }

    /**
     * Only results for the terms screen (REQUEST_CODE_TOS) change the terms state. A RESULT_OK
     * records them as accepted. Any other result from that screen, including a back press, records
     * the terms as declined.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The same preference key is written on both accept and decline, so the last terms result
        // always wins.
        val termsAcceptedKey = getString(R.string.roadside_terms_acceptance_key)
        if (requestCode == REQUEST_CODE_TOS && resultCode == Activity.RESULT_OK) {
            trackEvent(Event.SETTINGS_ROADSIDE_ASSISTANCE_TAP_TOS_ACCEPTED)
            termsCheckbox?.isChecked = true
            descriptionTextView?.setText(R.string.roadside_assistance_help_description_analog)
            StorageHelper.updateTosStatus(context, termsAcceptedKey, true)

            // In the analog flow acceptance reveals the call UI in place; otherwise the Allstate
            // start flow needs the vehicle loaded earlier through onDecoratedVehicleLoaded.
            if (isAnalogFlow) {
                enableAnalogRoadsideAssistance()
            } else {
                selectedVehicle?.let { vehicle ->
                    val mojioClient = get<MojioClient>()
                    AllstateStartFlowHelper(this, mojioClient, vehicle).startFlow()
                }
            }

        } else if (requestCode == REQUEST_CODE_TOS) {
            trackEvent(Event.SETTINGS_ROADSIDE_ASSISTANCE_TAP_TOS_DECLINED)
            termsCheckbox?.isChecked = false
            descriptionTextView?.text = getString(R.string.roadside_assistance_digital_help_description2)
            StorageHelper.updateTosStatus(context, termsAcceptedKey, false)
        }
        // Called for every request code, including the privacy policy screen, whose result changes
        // no state here.
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Both handled branches check permission state again instead of reading grantResults; when the
     * permission is still missing, nothing happens.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_CODE_REQUEST_PERMISSIONS -> {
                if (hasCallPhonePermissions())
                    callAllState()
            }
            REQUEST_CALL_PERMISSIONS_CUSTOMER -> {
                // Requests under this code come from ContactSupportClickListener.
                if (CustomerSupportUtils.canProceedToContactSupport(context!!))
                    contactSupport()
            }
            else -> {
                Log.d(TAG, "Got unexpected permission result: $requestCode")
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    /**
     * Turns the screen into the analog call screen: it shows and wires the call button, picks
     * image placement from a resource flag, shows an optional learn-more link, sets the header and
     * message, and hides the consent views.
     */
    private fun enableAnalogRoadsideAssistance() {
        val actionButton = root.findViewById<Button>(R.id.btn_action)
            .apply {
                setOnClickListener(this@SettingsRoadsideAssistanceFragment)
                visibility = View.VISIBLE
            }

        // The bool resource chooses between the top and bottom image: true shows the top image and
        // hides the bottom one, and false does the reverse.
        val isCallImageOnTop = resources.getBoolean(R.bool.roadside_call_now_image_on_top)

        root.findViewById<View>(R.id.txt_allstate_tos_image).visible(isCallImageOnTop)
        root.findViewById<View>(R.id.txt_allstate_tos_image_bottom).visible(!isCallImageOnTop)

        if (!TextUtils.isEmpty(context!!.getString(R.string.roadside_product_url))) {
            root.findViewById<View>(R.id.txt_learn_more)
                    .apply {
                        visibility = View.VISIBLE
                        setOnClickListener(this@SettingsRoadsideAssistanceFragment)
                    }
        }

        // Error Bundles from newErrorArguments set this flag; missing title or message ids fall
        // back to the service-unavailable strings. Example: newErrorArguments(0, 0, id, true,
        // true) stores neither id, so both defaults are used.
        if (arguments!!.getBoolean(ARG_IS_ERROR_ANALOG_FLOW, false)) {
            root.findViewById<TextView>(R.id.txt_allstate_tos_header)
                    .setText(arguments!!.getInt(ARG_TITLE_ID, R.string.allstate_error_service_unavailable_title))

            root.findViewById<TextView>(R.id.txt_allstate_tos_msg)
                    .setText(arguments!!.getInt(ARG_MSG_ID, R.string.allstate_error_service_unavailable_msg))
        } else {
            root.findViewById<TextView>(R.id.txt_allstate_tos_msg)
                    .setText(getString(R.string.roadside_assistance_help_description_analog))
        }

        // Consent views are hidden, so after this the checkbox can no longer be tapped to reopen
        // the terms.
        descriptionTextView?.visibility = View.GONE
        root.findViewById<View>(R.id.viewFlex).visible(false)
        root.findViewById<View>(R.id.container_tos_check)
                .visibility = View.GONE
    }

    /**
     * Shows the error title and message from the arguments, falling back to the unable-to-connect
     * strings, and hides the consent views.
     */
    private fun showUnableToConnect() {
        // With no claimed devices the call button is not made visible or given a listener here, so
        // it keeps whatever state the layout inflated it with.
        if (!isNoClaimedDevices) {
            root.findViewById<Button>(R.id.btn_action)
                    .apply {
                        setOnClickListener(this@SettingsRoadsideAssistanceFragment)
                        visibility = View.VISIBLE
                    }
        }

        // newNoClaimedDevicesErrorArgs stores its own title and message ids;
        // newPairDevicesErrorArgs stores none, so the defaults apply.
        val titleResId = arguments!!.getInt(ARG_TITLE_ID, R.string.allstate_error_service_unable_to_connect_title)
        root.findViewById<TextView>(R.id.txt_allstate_tos_header)
                .setText(titleResId)

        root.findViewById<TextView>(R.id.txt_allstate_tos_msg)
                .setText(arguments!!.getInt(ARG_MSG_ID, R.string.allstate_error_unable_to_connect_msg))

        descriptionTextView?.visibility = View.GONE
        root.findViewById<View>(R.id.container_tos_check)
                .visibility = View.GONE
    }

    private fun showNoPairedDevicesError() {
        root.findViewById<TextView>(R.id.txt_allstate_tos_header)
                .setText(R.string.allstate_error_no_paired_devices_title)

        root.findViewById<TextView>(R.id.txt_allstate_tos_msg)
                .text = getString(R.string.allstate_error_no_paired_devices_msg, getString(R.string.app_name))

        val customerPhoneNumber = getString(R.string.allstate_error_no_paired_devices_customer_support, getString(R.string.company_name))
        val contactLinkText = getString(R.string.allstate_error_no_paired_devices_contact, customerPhoneNumber)
        val spannableStringBuilder = SpanUtils.getLinkableText(context!!, contactLinkText, customerPhoneNumber, contactSupportClickListener)
        root.findViewById<TextView>(R.id.contactTextView).apply {
            visibility = View.VISIBLE
            text = spannableStringBuilder
            movementMethod = LinkMovementMethod.getInstance()
        }

        descriptionTextView?.visibility = View.GONE
        root.findViewById<View>(R.id.container_tos_check)
                .visibility = View.GONE
        root.findViewById<Button>(R.id.btn_action).visibility = View.GONE
    }

    /**
     * Creates the support helper from this fragment as the Supportable and starts contacting
     * support.
     */
    private fun contactSupport() {
        CustomerSupportUtils.CustomerSupportFactory.create(this)
                .contactSupport()
    }

    companion object {
        private val TAG = SettingsRoadsideAssistanceFragment::class.java.simpleName
        /**
         * Kept apart from REQUEST_CODE_REQUEST_PERMISSIONS so onRequestPermissionsResult can tell
         * a support call from an Allstate call.
         */
        private const val REQUEST_CALL_PERMISSIONS_CUSTOMER = 101
        const val ARG_TOS_ACCEPTED = "ARG_TOS_ACCEPTED"
        const val ARG_VEHICLE_ID = "ARG_VEHICLE_ID"
        const val ARG_VEHICLE_VIN = "ARG_VEHICLE_VIN"
        const val ARG_SHOWN_ON_SIGN_IN = "ARG_SHOWN_ON_SIGN_IN"
        const val ARG_VEHICLE_NAME = "ARG_VEHICLE_NAME"

        private const val ARG_IS_ANALOG_FLOW = "ARG_IS_ANALOG_FLOW"
        private const val ARG_IS_ERROR_ANALOG_FLOW = "ARG_IS_ERROR_ANALOG_FLOW"
        private const val ARG_TITLE_ID = "ARG_TITLE_ID"
        private const val ARG_MSG_ID = "ARG_MSG_ID"

        private const val ARG_ERROR_NO_PAIRED_DEVICES = "ARG_ERROR_NO_PAIRED_DEVICES"
        private const val ARG_ERROR_NO_CLAIMED_DEVICES = "ARG_ERROR_NO_CLAIMED_DEVICES"

        /**
         * The Bundle for the normal flow, in which both error flags are absent and so read as
         * false.
         */
        fun newArguments(vehicleId: String?,
                         vin: String?,
                         tosAccepted: Boolean,
                         isAnalogFlow: Boolean,
                         shownOnSignIn: Boolean): Bundle = Bundle()
                .apply {
                    putBoolean(ARG_TOS_ACCEPTED, tosAccepted)
                    putBoolean(ARG_IS_ANALOG_FLOW, isAnalogFlow)
                    putString(ARG_VEHICLE_ID, vehicleId)
                    putString(ARG_VEHICLE_VIN, vin)
                    // Zero is stored explicitly for both ids, so the defaults passed to getInt for
                    // these keys are not used with this Bundle.
                    putInt(ARG_TITLE_ID, 0)
                    putInt(ARG_MSG_ID, 0)
                    putBoolean(ARG_SHOWN_ON_SIGN_IN, shownOnSignIn)
                }

        fun newAdacArguments(vehicleName: String?): Bundle {
            return Bundle().apply {
                putString(ARG_VEHICLE_NAME, vehicleName)
            }
        }

        /**
         * tosAccepted is true, so onCreateView skips the consent step and goes straight to the
         * error screen.
         */
        fun newPairDevicesErrorArgs(): Bundle = Bundle()
                .apply {
                    putBoolean(ARG_ERROR_NO_PAIRED_DEVICES, true)
                    putBoolean(ARG_TOS_ACCEPTED, true)
                }

        /**
         * Sets the no-claimed flag, which hides nothing but keeps the call button from being shown
         * in showUnableToConnect.
         */
        fun newNoClaimedDevicesErrorArgs(): Bundle = Bundle()
                .apply {
                    putInt(ARG_TITLE_ID, R.string.allstate_error_service_no_claimed_devices_title)
                    putInt(ARG_MSG_ID, R.string.allstate_error_service_no_claimed_devices_msg)
                    putBoolean(ARG_ERROR_NO_CLAIMED_DEVICES, true)
                    putBoolean(ARG_TOS_ACCEPTED, true)
                }

        /**
         * Both ids are stored only when both are non-zero; for example titleId 5 with msgId 0
         * stores neither, and the default strings are used.
         */
        fun newErrorArguments(titleId: Int,
                              msgId: Int,
                              vehicleId: String?,
                              tosAccepted: Boolean,
                              isAnalogFlow: Boolean): Bundle = Bundle()
                .apply {
                    putBoolean(ARG_IS_ERROR_ANALOG_FLOW, true)
                    putBoolean(ARG_TOS_ACCEPTED, tosAccepted)
                    putBoolean(ARG_IS_ANALOG_FLOW, isAnalogFlow)
                    putString(ARG_VEHICLE_ID, vehicleId)
                    if (titleId != 0 && msgId != 0) {
                        putInt(ARG_MSG_ID, msgId)
                        putInt(ARG_TITLE_ID, titleId)
                    }
                }

        /**
         * Always passes true for shownOnSignIn; callers that need false must build the Bundle with
         * newArguments.
         */
        fun newInstance(vehicleId: String?, vin: String?, tosAccepted: Boolean, isAnalogFlow: Boolean): SettingsRoadsideAssistanceFragment {
            return SettingsRoadsideAssistanceFragment().apply {
                arguments = newArguments(vehicleId, vin, tosAccepted, isAnalogFlow, true)
            }
        }
    }

    /**
     * Click handler for the support link that reaches its fragment only through a weak reference,
     * so it does not keep the fragment reachable.
     */
    class ContactSupportClickListener(parent: SettingsRoadsideAssistanceFragment): View.OnClickListener {
        private val parentWeak by weak(parent)

        override fun onClick(view: View) {
            // Reads the parent through the weak delegate and returns without action when it yields
            // null.
            val parent = parentWeak ?: return
            parent.context?.let {
                // Contacts support immediately when allowed, or requests CALL_PHONE under
                // REQUEST_CALL_PERMISSIONS_CUSTOMER, and onRequestPermissionsResult then retries
                // the contact.
                if (CustomerSupportUtils.canProceedToContactSupport(it))
                    parent.contactSupport()
                else
                    parent.requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), REQUEST_CALL_PERMISSIONS_CUSTOMER)
            }
        }
    }
}
