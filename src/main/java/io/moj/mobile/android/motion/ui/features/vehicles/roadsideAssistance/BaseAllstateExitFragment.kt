package io.moj.mobile.android.motion.ui.features.vehicles.roadsideAssistance

import android.app.Activity
import android.content.Intent
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.home.HomeActivity
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment

/**
 * A step of the roadside request flow after the service was chosen: Back asks whether to discard
 * the request, and discarding leaves the flow for the home screen.
 */
abstract class BaseAllstateExitFragment : BaseAllstateFragment() {

    override fun onBackPressed(): Boolean {
        val fragmentManager = fragmentManager ?: return false
        if (fragmentManager.findFragmentByTag(TAG_DISCARD_DIALOG) == null) {
            AlertDialogFragment.Builder(context)
                .title(R.string.roadside_discard_request_title)
                .message(R.string.roadside_discard_request_message)
                .positiveButton(R.string.roadside_discard_request)
                .negativeButton(R.string.cancel)
                .target(this, REQUEST_CODE_DISCARD)
                .build()
                .show(fragmentManager, TAG_DISCARD_DIALOG)
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_DISCARD) {
            if (resultCode == Activity.RESULT_OK) {
                context?.let { context ->
                    startActivity(HomeActivity.newNormalStateIntent(context, null)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                }
                activity?.finish()
            }
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        /** Apart from the request codes of the steps (0-4) and of BaseAllstateFragment (97-100). */
        const val REQUEST_CODE_DISCARD = 1000
        const val TAG_DISCARD_DIALOG = "TAG_DISCARD_DIALOG"
    }
}
