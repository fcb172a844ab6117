package io.moj.mobile.module.utility.android.view

import android.widget.CompoundButton

object SwitchUtils {

    /**
     * Sets the checked state without reporting it: the listener is detached for the change and
     * then set again (it becomes the switch's listener either way).
     */
    fun setState(switch: CompoundButton, checked: Boolean, listener: CompoundButton.OnCheckedChangeListener?) {
        switch.setOnCheckedChangeListener(null)
        switch.isChecked = checked
        switch.setOnCheckedChangeListener(listener)
    }
}
