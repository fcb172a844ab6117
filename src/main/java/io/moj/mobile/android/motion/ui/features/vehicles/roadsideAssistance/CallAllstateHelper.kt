/*
 * A helper owned by a Fragment that places phone calls under the CALL_PHONE permission.
 * tryCallingNumber and tryCallingAllstate dial at once when the permission is held, first
 * dismissing the fragment if it is a RoadsideRequestOptionBottomSheetFragment. Otherwise they
 * store the number to dial in pendingNumber and request the permission through the fragment. The
 * owning fragment must forward its onRequestPermissionsResult to this helper for a pending call to
 * go through. The companion's getCallAllstateIntent builds the roadside call intent that
 * BaseAllstateFragment also uses.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import io.moj.java.sdk.logging.Log
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.home.contextualcard.RoadsideRequestOptionBottomSheetFragment
import java.util.Locale

class CallAllstateHelper(private val fragment: Fragment) {
    companion object {
        /**
         * Same value as BaseAllstateFragment.REQUEST_CODE_REQUEST_PERMISSIONS.
         */
        const val REQUEST_CODE_REQUEST_PERMISSIONS = 97

        private val TAG = CallAllstateHelper::class.java.simpleName

        /**
         * Pattern that turns a number into a tel: URI string, e.g. a number N becomes "tel:N".
         */
        private const val PHONE_NUMBER = "tel:%s"

        fun getCallAllstateIntent(context: Context): Intent {
            return Intent(
                Intent.ACTION_CALL,
                Uri.parse(
                    String.format(
                        Locale.US,
                        PHONE_NUMBER,
                        context.getString(R.string.roadside_analog_phone_number)
                    )
                )
            )
        }
    }


    /**
     * A null value means the roadside number; it is replaced or cleared on each permission
     * request.
     */
    private var pendingNumber: String? = null

    /**
     * After a grant this dials the number that was waiting on the grant, or else the roadside
     * number.
     */
    fun onRequestPermissionsResult(requestCode: Int) {
        when (requestCode) {
            REQUEST_CODE_REQUEST_PERMISSIONS -> {
                if (hasCallPhonePermissions()) {
                    // Checks the permission again and ignores grant arrays. For example,
                    // tryCallingNumber(N) without the permission stores N, and a later grant dials
                    // tel:N. The bottom sheet is not dismissed on this path.
                    callNumber(pendingNumber ?: fragment.context!!.getString(R.string.roadside_analog_phone_number))
                }
            }
            else -> {
                Log.d(TAG, "Got unexpected permission result: $requestCode")
            }
        }
    }

    fun tryCallingNumber(number: String) {
        if (hasCallPhonePermissions()) {
            if (fragment is RoadsideRequestOptionBottomSheetFragment) {
                (fragment as RoadsideRequestOptionBottomSheetFragment).dismiss()
            }
            callNumber(number)
        } else {
            // Remembered so that the number can be dialed after the permission result arrives.
            pendingNumber = number
            fragment.requestPermissions(
                arrayOf<String>(Manifest.permission.CALL_PHONE),
                REQUEST_CODE_REQUEST_PERMISSIONS
            )
        }
    }

    fun tryCallingAllstate() {
        if (hasCallPhonePermissions()) {
            if (fragment is RoadsideRequestOptionBottomSheetFragment) {
                (fragment as RoadsideRequestOptionBottomSheetFragment).dismiss()
            }
            callNumber(fragment.context!!.getString(R.string.roadside_analog_phone_number))
        } else {
            // Clears any number left from an earlier request, so a grant dials the roadside
            // number.
            pendingNumber = null
            fragment.requestPermissions(
                arrayOf<String>(Manifest.permission.CALL_PHONE),
                REQUEST_CODE_REQUEST_PERMISSIONS
            )
        }
    }

    private fun callNumber(number: String) {
        var context = fragment.context
        // With no context or no telephony feature, a short toast is shown and no call is started.
        if (context == null ||
            !context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
        ) {
            Toast.makeText(
                context,
                R.string.error_hardware_not_available_on_device,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // The same event is tracked whichever number is dialed.
        Event.SETTINGS_ROADSIDE_ASSISTANCE_TAP_CALL_NOW.track(context)
        fragment.startActivity(
            Intent(
                Intent.ACTION_CALL,
                Uri.parse(
                    String.format(
                        Locale.US,
                        PHONE_NUMBER,
                        number
                    )
                )
            )
        )
    }



    private fun hasCallPhonePermissions(): Boolean {
        // Requires the fragment to be attached, since activity!! throws otherwise.
        return ContextCompat.checkSelfPermission(
            fragment.activity!!, Manifest.permission.CALL_PHONE
        ) == PackageManager.PERMISSION_GRANTED
    }
}
