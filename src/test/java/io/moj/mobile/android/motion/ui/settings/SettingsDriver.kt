package io.moj.mobile.android.motion.ui.settings

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.ui.shared.EditTextDialogFragment
import io.moj.mobile.android.motion.ui.widget.StickyTextInputLayout

/** Reaches home as a user would and answers the dialogs the settings screens open. */
object SettingsDriver {

    /** Signs Ada in as a user who has seen the tutorial before; home, once it shows her vehicles. */
    fun home(backend: Backend): Activity {
        Preference.tutorialIsShown(AppDriver.app)
        val home = AppDriver.signIn(backend)
        AppDriver.settle(4)
        return home
    }

    fun dialog(screen: Activity, tag: String): AlertDialog {
        AppDriver.settle(1)
        return ((screen as FragmentActivity).supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
    }

    /** Types into the open edit dialog and taps its positive button. */
    fun answer(screen: Activity, text: String) {
        val dialog = dialog(screen, EditTextDialogFragment.TAG)
        dialog.findViewById<StickyTextInputLayout>(R.id.edit)!!.setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.settle(4)
    }

    /** The error the open edit dialog shows. */
    fun error(screen: Activity): CharSequence? =
        dialog(screen, EditTextDialogFragment.TAG).findViewById<StickyTextInputLayout>(R.id.edit)!!.error

    /** Taps a button of the alert dialog under the tag. */
    fun press(screen: Activity, tag: String, which: Int = DialogInterface.BUTTON_POSITIVE) {
        dialog(screen, tag).getButton(which).performClick()
        AppDriver.settle(4)
    }
}
