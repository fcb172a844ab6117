/*
 * Abstract base for onboarding screens that claim a device identified by imei. In onCreate it
 * starts an asset-device map loader, and each load records the last contact time of the device
 * whose IMEI matches. Subclasses call the claim-outcome handlers. A claim by the same user gives a
 * plain confirmation alert. A claim by another user, or an IMEI that is not provisioned, gives an
 * OnboardingAlreadyClaimedDialogFragment with different text. Those dialogs are shown with this
 * fragment as their target, so cancel or negative results come back through onActivityResult to
 * the onDialogCanceled hook.
 */
package io.moj.mobile.android.motion.ui.onboarding.shared

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.loader.AssetDeviceMapLoaderCallbacks
import io.moj.mobile.android.motion.data.model.AssetDeviceMap
import io.moj.mobile.android.motion.ui.BaseExitFragment
import io.moj.mobile.android.motion.util.DialogUtils

abstract class OnboardingBaseFragment : BaseExitFragment(), AssetDeviceMapLoaderCallbacks.Listener {

    companion object {

        private const val LOADER_ID_ASSET_DEVICE_MAP = 0

        /**
         * Each code is passed as a dialog's target request code, and all three are matched
         * together in onActivityResult.
         */
        protected var REQUEST_CODE_DIALOG_CLAIMING = 9997
            private set

        protected var REQUEST_CODE_DIALOG_ALREADY_CLAIMED = 9998
            private set

        protected var REQUEST_CODE_DIALOG_IMEI_NOT_PROVISIONED = 9999
            private set

        private var TAG_DIALOG_CLAIMED_BY_OTHER = "TAG_DIALOG_CLAIMED_BY_OTHER"
        private var TAG_DIALOG_IMEI_NOT_PROVISIONED = "TAG_DIALOG_IMEI_NOT_PROVISIONED"

    }

    protected var imei: String? = null
    protected var deviceName: String? = null
    protected var deviceMacAddress: String? = null
    protected var isOnboarding = false
    protected var lastUpdatedTime: Long? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The loader is started only when a context is available. Results arrive in
        // onAssetDeviceMapLoaded.
        context?.run {
            loaderManager.initLoader(LOADER_ID_ASSET_DEVICE_MAP, Bundle.EMPTY, AssetDeviceMapLoaderCallbacks(this, this@OnboardingBaseFragment))
        }
    }

    /**
     * Hides any progress UI first, then shows a confirmation alert with an OK button and passes
     * onAlertDialogShown to DialogUtils as the callback.
     */
    protected open fun onAlreadyClaimedByUser() {
        dialogHelper?.dismissProgress()
        context?.run {
            DialogUtils.newConfirmationDialog(
                this,
                getString(R.string.onboarding_already_claimed_by_user_dialog_header),
                getString(R.string.onboarding_already_claimed_by_user_dialog_message),
                getString(R.string.ok),
                { onAlertDialogShown() }
            ).show()
        }
    }

    /**
     * imei!! throws if the subclass has not set imei before a claim by another user is reported.
     */
    protected open fun onAlreadyClaimedByOther() {
        dialogHelper?.dismissProgress()
        context?.run {
            showDialog(
                OnboardingAlreadyClaimedDialogFragment.newInstance(
                    imei!!, isOnboarding,
                    getString(R.string.onboarding_already_claimed_dialog_header),
                    getString(R.string.onboarding_already_claimed_dialog_message)
                ),
                TAG_DIALOG_CLAIMED_BY_OTHER, REQUEST_CODE_DIALOG_ALREADY_CLAIMED
            )
        }
    }

    /**
     * Unlike the other handlers, this one requires dialogHelper to be non-null and skips the
     * context check. imei must also be set.
     */
    protected fun onImeiNotProvisioned() {
        dialogHelper!!.dismissProgress()
        showDialog(
            OnboardingAlreadyClaimedDialogFragment.newInstance(
                imei!!, isOnboarding,
                getString(R.string.onboarding_unprovisioned_dialog_message_title),
                getString(R.string.onboarding_unprovisioned_dialog_message)
            ),
            TAG_DIALOG_IMEI_NOT_PROVISIONED,
            REQUEST_CODE_DIALOG_IMEI_NOT_PROVISIONED
        )
    }

    /**
     * Both Activity.RESULT_CANCELED (0) and DialogInterface.BUTTON_NEGATIVE (-2) count as a
     * cancel. For example, RESULT_OK (-1) from one of these dialogs reaches no hook.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CODE_DIALOG_CLAIMING, REQUEST_CODE_DIALOG_ALREADY_CLAIMED, REQUEST_CODE_DIALOG_IMEI_NOT_PROVISIONED ->
                if (resultCode == Activity.RESULT_CANCELED || resultCode == DialogInterface.BUTTON_NEGATIVE) {
                    onDialogCanceled()
                }
        }
    }

    /**
     * Setting the target fragment routes the dialog's result back here. With no fragmentManager,
     * nothing is shown and onDialogShown is not called.
     */
    private fun showDialog(dialog: DialogFragment, tag: String, requestCode: Int) {
        fragmentManager?.run {
            dialog.setTargetFragment(this@OnboardingBaseFragment, requestCode)
            dialog.show(this, tag)
            onDialogShown(dialog)
        }
    }

    /**
     * If imei is null, lastUpdatedTime keeps its old value. If the map is null or has no device
     * with that IMEI, it becomes null.
     */
    override fun onAssetDeviceMapLoaded(assetDeviceMap: AssetDeviceMap?, isFirstLoad: Boolean) {
        imei?.let { myImei ->
            lastUpdatedTime = assetDeviceMap?.devices?.find { it.imei == myImei }?.lastContactTimeAsLong
        }
    }

    /**
     * Empty hooks for subclasses to override, each called at the point its name marks.
     */
    open fun onAlertDialogShown() {}

    open fun onDialogShown(dialog: DialogFragment) {}

    open fun onDialogCanceled() {}
}
