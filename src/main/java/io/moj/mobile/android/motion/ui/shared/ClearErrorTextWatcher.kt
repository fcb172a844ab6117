package io.moj.mobile.android.motion.ui.shared

import android.text.Editable
import android.text.TextWatcher
import io.moj.mobile.android.motion.ui.widget.StickyTextInputLayout

/**
 * Clears a field's error as soon as its text changes: the user is fixing it. Subclasses add their
 * own reaction to the change after calling super.
 */
open class ClearErrorTextWatcher(private val inputLayout: StickyTextInputLayout) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (inputLayout.hasError()) {
            inputLayout.setError(null as String?)
        }
    }

    override fun afterTextChanged(s: Editable) {}
}
