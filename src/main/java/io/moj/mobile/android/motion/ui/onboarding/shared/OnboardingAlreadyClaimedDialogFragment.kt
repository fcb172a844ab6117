/*
 * Shows a dialog with a title and an HTML message from its arguments and a single email button
 * that leads to customer support. Tapping the button logs an analytics event and dismisses the
 * dialog. It then contacts support straight away if that is possible; otherwise it asks for the
 * CALL_PHONE permission. When the permission answer arrives, it contacts support only if the
 * permission is now held. It reports itself and its one IMEI to CustomerSupportUtils through the
 * Supportable members.
 */
package io.moj.mobile.android.motion.ui.onboarding.shared

import android.Manifest
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.util.CustomerSupportUtils
import io.moj.mobile.module.utility.android.extension.boolean
import io.moj.mobile.module.utility.android.extension.string
import io.moj.mobile.module.utility.android.os.PermissionUtils

class OnboardingAlreadyClaimedDialogFragment : OnboardingDialogFragment(), View.OnClickListener, CustomerSupportUtils.Supportable {

    companion object {

        val TAG = OnboardingAlreadyClaimedDialogFragment::class.java.simpleName

        private const val ARG_TITLE = "ARG_TITLE"
        private const val ARG_MESSAGE = "ARG_MESSAGE"
        private const val ARG_IMEI = "ARG_IMEI"
        private const val ARG_IS_ONBOARDING = "ARG_IS_ONBOARDING"

        /**
         * Matched in onRequestPermissionsResult to tell this dialog's permission request apart
         * from any other request, which goes to super.
         */
        private const val REQUEST_CODE_REQUEST_PERMISSIONS = 0

        /**
         * Everything the dialog shows goes into the fragment arguments rather than fields, so it
         * is still there when the system recreates the fragment from its saved arguments.
         */
        fun newInstance(imei: String, isOnboarding: Boolean, title: String, message: String): OnboardingAlreadyClaimedDialogFragment {
            val args = bundleOf(
                ARG_IMEI to imei,
                ARG_IS_ONBOARDING to isOnboarding,
                ARG_TITLE to title,
                ARG_MESSAGE to message
            )
            return OnboardingAlreadyClaimedDialogFragment().apply {
                arguments = args
            }
        }
    }

    /**
     * Read from the arguments on each access, so it relies on newInstance having set ARG_IMEI.
     */
    private val imei: String
        get() = arguments.string(ARG_IMEI)

    /**
     * A fresh one-element list built on each read, so callers cannot change the stored IMEI
     * through it.
     */
    override val imeis: ArrayList<String>
        get() = arrayListOf(imei)

    /**
     * Lazy, so the support helper is first built when the button is tapped or the permission
     * result arrives, which is after the fragment is attached.
     */
    val contactSupport: CustomerSupportUtils.ContactSupport by lazy {
        CustomerSupportUtils.CustomerSupportFactory.create(this)
    }

    override fun getContactSupportFragment(): Fragment = this@OnboardingAlreadyClaimedDialogFragment

    private var isOnboarding: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isOnboarding = arguments.boolean(ARG_IS_ONBOARDING)
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_onboarding_already_claimed, container, false)
        view.findViewById<Button>(R.id.btn_email).setOnClickListener(this)

        view.findViewById<TextView>(R.id.txt_title).text = arguments.string(ARG_TITLE)
        // The message is parsed as HTML, so markup in the string passed to newInstance shows as
        // styled text and not as literal tags.
        view.findViewById<TextView>(R.id.txt_message).text = Html.fromHtml(arguments.string(ARG_MESSAGE))

        return view
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_email -> {
                trackEvent(Event.CONTACT_CUSTOMER_CARE_TAPPED)
                dismiss()

                // If canContact() is false, the permission request runs, and contactSupport() is
                // retried from onRequestPermissionsResult.
                when {
                    contactSupport.canContact() -> contactSupport.contactSupport()
                    else -> requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), REQUEST_CODE_REQUEST_PERMISSIONS)
                }
            }
            else -> super.onClick(v)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // Checks the permission again instead of reading grantResults, so a denial leaves
            // nothing to do. context!! throws if the fragment is no longer attached.
            REQUEST_CODE_REQUEST_PERMISSIONS -> if (PermissionUtils.hasPermission(context!!, Manifest.permission.CALL_PHONE)) {
                contactSupport.contactSupport()
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
