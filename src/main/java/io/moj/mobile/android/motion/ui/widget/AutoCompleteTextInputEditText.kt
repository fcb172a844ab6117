package io.moj.mobile.android.motion.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import io.moj.mobile.android.motion.R

/**
 * The text field of StickyTextInputLayout: an edit text that can offer completions, with an error
 * drawable state (state_error, [setError]), and that can move the focus back to the previous field
 * on a backspace in an empty field ([enableCaptureBackspaceOnEmptyField]).
 */
class AutoCompleteTextInputEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.autoCompleteTextViewStyle
) : AppCompatAutoCompleteTextView(context, attrs, defStyleAttr) {

    private var hasError = false
    private var captureBackspaceOnEmpty = false

    fun enableCaptureBackspaceOnEmptyField(enable: Boolean) {
        captureBackspaceOnEmpty = enable
    }

    /** Sets only the error drawable state; the error text is shown by the layout. */
    fun setError(hasError: Boolean) {
        if (this.hasError != hasError) {
            this.hasError = hasError
            refreshDrawableState()
        }
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        val state = super.onCreateDrawableState(extraSpace + 1)
        if (hasError) View.mergeDrawableStates(state, STATE_ERROR)
        return state
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (captureBackspaceOnEmpty && keyCode == KeyEvent.KEYCODE_DEL && text.isNullOrEmpty()) {
            focusSearch(View.FOCUS_BACKWARD)?.let { return it.requestFocus() }
        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {
        private val STATE_ERROR = intArrayOf(R.attr.state_error)
    }
}
