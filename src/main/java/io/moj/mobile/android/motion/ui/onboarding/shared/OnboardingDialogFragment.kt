package io.moj.mobile.android.motion.ui.onboarding.shared

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.shared.BaseDialogFragment

/**
 * Base of the onboarding steps' dialogs. A subclass builds its content in [createView]; a view
 * with the id btn_close closes the dialog. Closing it (that button, back or a tap outside) is
 * reported to the target fragment as RESULT_CANCELED under the target request code, as the steps
 * resume their work then.
 */
abstract class OnboardingDialogFragment : BaseDialogFragment(), View.OnClickListener {

    abstract fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        createView(inflater, container, savedInstanceState)?.also {
            it.findViewById<View>(R.id.btn_close)?.setOnClickListener(this)
        }

    override fun onClick(v: View) {
        if (v.id == R.id.btn_close) {
            reportCanceled()
            dismiss()
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        reportCanceled()
    }

    private fun reportCanceled() {
        targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_CANCELED, null)
    }
}
