package io.moj.mobile.android.motion.util

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.util.extension.startIntentForMapActivity

/**
 * Calling customer care: straight away when the app may place calls, through the dialer
 * otherwise.
 */
object CustomerSupportUtils {

    /** A screen that offers to contact customer care. */
    interface Supportable {
        fun getContactSupportFragment(): Fragment

        /** The support phone number (a string resource). */
        val contactRes: Int
            get() = R.string.customer_support_contact

        /** The devices the request is about, if any. */
        val imeis: ArrayList<String>
            get() = arrayListOf()
    }

    interface ContactSupport {
        /** True when care can be reached: a call with the permission, the dialer without it. */
        fun canContact(): Boolean

        fun contactSupport()
    }

    object CustomerSupportFactory {
        fun create(supportable: Supportable): ContactSupport = PhoneSupport(supportable)
    }

    private class PhoneSupport(private val supportable: Supportable) : ContactSupport {
        private val context: Context?
            get() = supportable.getContactSupportFragment().context

        override fun canContact(): Boolean = context != null

        override fun contactSupport() {
            val context = context ?: return
            callPhone(context, context.getString(supportable.contactRes))
        }
    }

    /** The device can place phone calls. */
    fun canCall(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)

    /** The device can place calls and the app may do so. */
    fun canProceedToContactSupport(context: Context): Boolean =
        canCall(context) && ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED

    /** Calls the number; without the call permission, opens the dialer with it instead. */
    fun callPhone(context: Context, phoneNumber: String) {
        val uri = Uri.fromParts("tel", phoneNumber, null)
        val action = if (canProceedToContactSupport(context)) Intent.ACTION_CALL else Intent.ACTION_DIAL
        val intent = Intent(action, uri)
        context.startIntentForMapActivity(intent, "CustomerSupportUtils")
    }
}
