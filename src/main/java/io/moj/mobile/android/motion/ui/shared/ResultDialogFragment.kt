package io.moj.mobile.android.motion.ui.shared

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent

/**
 * A dialog that answers the fragment that opened it: [onResult] goes to the target fragment's
 * onActivityResult under the target request code (set with setTargetFragment). Cancelling the
 * dialog (back, or a tap outside) answers RESULT_CANCELED with no data.
 */
abstract class ResultDialogFragment : BaseDialogFragment() {

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onResult(Activity.RESULT_CANCELED, null)
    }

    protected fun onResult(resultCode: Int, data: Intent?) {
        targetFragment?.onActivityResult(targetRequestCode, resultCode, data)
    }
}
