package io.moj.mobile.android.motion.ui.widget

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.annotation.StringRes
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * The field for a PIN of [digits] digits (an SMS code): it takes digits only, at most [digits] of
 * them, and tells its [OnPinChangedListener] of every change, so the PIN can be sent once
 * complete. Errors show under the field.
 */
class PinTextInputLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    interface OnPinChangedListener {
        fun onPinChanged(pin: String)
    }

    /** The length of a complete PIN. */
    val digits: Int = DEFAULT_DIGITS

    private val textInputLayout = TextInputLayout(context)
    private val editText = TextInputEditText(textInputLayout.context)
    private var onPinChangedListener: OnPinChangedListener? = null

    init {
        editText.inputType = InputType.TYPE_CLASS_NUMBER
        editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(digits))
        editText.gravity = Gravity.CENTER
        editText.letterSpacing = 0.5f
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                onPinChangedListener?.onPinChanged(s?.toString() ?: "")
            }
        })
        // TextInputLayout is a LinearLayout and gives the edit text's parameters to its input frame.
        textInputLayout.addView(editText, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(textInputLayout, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    fun setOnPinChangedListener(listener: OnPinChangedListener?) {
        onPinChangedListener = listener
    }

    /** The PIN typed so far. */
    val text: String
        get() = editText.text?.toString() ?: ""

    fun setText(text: String?) {
        editText.setText(text)
    }

    /** Shows [error] under the field; null clears it. */
    fun setError(error: String?) {
        textInputLayout.error = error
        textInputLayout.isErrorEnabled = error != null
    }

    fun setError(@StringRes errorRes: Int) = setError(context.getString(errorRes))

    val error: CharSequence?
        get() = textInputLayout.error

    companion object {
        const val DEFAULT_DIGITS = 4
    }
}
