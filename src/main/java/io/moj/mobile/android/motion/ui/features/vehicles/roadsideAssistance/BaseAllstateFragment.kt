/*
 * Base fragment for roadside-assistance screens: it sets the host activity's title on resume and
 * runs a confirm-then-call flow to the roadside number. showCallAllstateDialog opens an
 * AlertDialogFragment whose result goes to the given target fragment under
 * REQUEST_CODE_CALL_ALLSTATE. On RESULT_OK, onActivityResult calls tryCallingAllstate, which
 * either calls at once or asks for CALL_PHONE under REQUEST_CODE_REQUEST_PERMISSIONS.
 * onRequestPermissionsResult then finishes the call if the permission is now held. callAllState is
 * the single exit: it checks for telephony hardware, tracks the tap event and starts the call
 * intent built by CallAllstateHelper.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import io.moj.java.sdk.logging.Log
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.ui.BaseFragment
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment

abstract class BaseAllstateFragment() : BaseFragment() {
    companion object {
        /**
         * Loader id for the primary-user loader that subclasses start.
         */
        const val LOADER_ID_USER = 0
        /**
         * Each request code is matched in a separate callback: 99 in onActivityResult, 97 in
         * onRequestPermissionsResult. The codes 98 and 100 are not handled in this class.
         */
        const val REQUEST_CODE_CALL_ALLSTATE = 99
        const val REQUEST_CODE_REQUEST_PERMISSIONS = 97
        const val REQUEST_CODE_TOS = 98
        const val REQUEST_CODE_PRIVACY_POLICY = 100
        const val TAG_CALL_ALLSTATE_DIALOG = "TAG_CALL_ALLSTATE_DIALOG"

        private val TAG = BaseAllstateFragment::class.java.simpleName

    }

    /**
     * Returning 0 leaves the activity title unchanged, because onResume skips setTitle for 0.
     */
    abstract fun getTitleResId(): Int

    override fun onResume() {
        super.onResume()
        val title = getTitleResId()
        if (title != 0) {
            // Requires the fragment to be attached, since activity!! throws when there is no host.
            activity!!.setTitle(title)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {

            REQUEST_CODE_CALL_ALLSTATE -> {
                // Only RESULT_OK moves on to the call; any other result code from the dialog does
                // nothing.
                if (resultCode == Activity.RESULT_OK) {
                    tryCallingAllstate()
                }
            }

            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            REQUEST_CODE_REQUEST_PERMISSIONS -> {
                // Checks the permission again instead of reading grantResults, so a denial ends
                // the flow without a message.
                if (hasCallPhonePermissions()) {
                    callAllState()
                }
            }

            else -> {
                Log.d(
                    TAG,
                    "Got unexpected permission result: " + requestCode
                )
                // Any other code goes to the superclass so other permission requests still reach
                // their handlers.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
                return
            }
        }
    }

    fun showCallAllstateDialog(
        targetFragment: Fragment, @StringRes titleId: Int, @StringRes messageId: Int,
        @StringRes callString: Int,
        @StringRes quitStringId: Int
    ) {
        val alertDialogFragment = AlertDialogFragment.newInstance(
            titleId, targetFragment.getString(messageId),
            targetFragment.getString(quitStringId),
            null,
            targetFragment.getString(callString),
            false
        )
        // Sends the dialog's result to targetFragment under code 99. The call only follows if that
        // fragment's onActivityResult handles 99, as this class does.
        alertDialogFragment.setTargetFragment(targetFragment, REQUEST_CODE_CALL_ALLSTATE)
        // Uses the target's fragment manager, so the target must be attached when this is called.
        alertDialogFragment.show(
            targetFragment.fragmentManager!!,
            TAG_CALL_ALLSTATE_DIALOG
        )
    }

    protected fun callAllState() {
        val context = context
        // With no context or no telephony feature, a short toast is shown, and no event is tracked
        // or call started.
        if (context == null ||
            context.packageManager == null ||
            !context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
        ) {
            Toast.makeText(
                context,
                R.string.error_hardware_not_available_on_device,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // The event is tracked only on the path that actually starts the call intent.
        trackEvent(Event.SETTINGS_ROADSIDE_ASSISTANCE_TAP_CALL_NOW)
        startActivity(CallAllstateHelper.getCallAllstateIntent(context!!))
    }


    protected fun tryCallingAllstate() {
        if (hasCallPhonePermissions()) {
            callAllState()
        } else {
            // The result returns through onRequestPermissionsResult with code 97.
            requestPermissions(
                    arrayOf<String>(Manifest.permission.CALL_PHONE),
                    REQUEST_CODE_REQUEST_PERMISSIONS
            )
        }
    }

    protected fun hasCallPhonePermissions(): Boolean {
        return ContextCompat.checkSelfPermission(
            activity!!, Manifest.permission.CALL_PHONE
        ) == PackageManager.PERMISSION_GRANTED
    }

    protected fun getAllstateActivity(): RoadsideAssistanceActivity {
        // Unlike allstateActivity, this cast throws when the host is missing or is a different
        // activity type.
        return activity as RoadsideAssistanceActivity
    }

    /**
     * The hosting RoadsideAssistanceActivity, or null while detached or hosted elsewhere.
     */
    protected val allstateActivity: RoadsideAssistanceActivity?
        @JvmName("allstateActivityOrNull") get() = activity as? RoadsideAssistanceActivity
}
