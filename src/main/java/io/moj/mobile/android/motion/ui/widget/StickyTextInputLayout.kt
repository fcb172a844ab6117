/*
 * A composite text field that inflates a Material TextInputLayout around a custom auto-complete
 * edit text, plus a clear icon, a custom action icon, a password show/hide control, a country-code
 * selector and a footer line. Styled attributes read in createView set the initial input type,
 * text, hint, limits and which icons appear. Text and focus changes on the edit text run
 * onUpdateTextState, which sets this view's activated state. That state, together with an error
 * flag merged into the drawable state, comes back through drawableStateChanged: it resizes the
 * footer and passes the enabled and error flags to the edit text.
 */
package io.moj.mobile.android.motion.ui.widget

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.Color
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Filterable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.TextView

import com.google.android.material.textfield.TextInputLayout

import io.moj.mobile.android.motion.R
import io.moj.mobile.module.utility.android.validation.PhoneUtils
import io.moj.mobile.module.utility.android.view.ViewUtils

/**
 * Acts as its own focus, click and text listener, so each callback below handles events from
 * several child views and tells them apart by view id.
 */
class StickyTextInputLayout : FrameLayout, View.OnFocusChangeListener, View.OnClickListener, TextWatcher {

    var textInputLayout: TextInputLayout? = null
    lateinit var editText: AutoCompleteTextInputEditText
        private set
    private lateinit var errorTextView: TextView
    private lateinit var clearImageView: TintableImageView
    private lateinit var showTextView: TextView
    private lateinit var showImageView: ImageView
    private lateinit var showContainer: View
    private lateinit var countryCodeContainer: View
    private lateinit var countryCodeTextView: TextView
    lateinit var customActionView: TintableImageView
    private var footerView: View? = null

    /**
     * Footer heights in pixels, converted from 2dp and 1dp in createView and picked by
     * onActivatedChanged.
     */
    private var activeFooterHeight: Int = 0
    private var inactiveFooterHeight: Int = 0

    /**
     * Kept so that setError(String?) can put the hint back after it is cleared while an error
     * message shows.
     */
    private var hint: CharSequence? = null
    /**
     * Read by onCreateDrawableState to add the error state; written only by the setError
     * overloads.
     */
    private var errorState: Boolean = false
    private var clearable: Boolean = false

    /**
     * Optional callbacks that onClick and onFocusChange run before or instead of the built-in
     * behaviour.
     */
    private var countrySelectorClickListener: View.OnClickListener? = null
    private var clearClickListener: View.OnClickListener? = null
    private var showHideClickListener: View.OnClickListener? = null
    /**
     * Runs when the edit text gains focus, not on an actual click, because only onFocusChange
     * calls it.
     */
    private var editTextClickListener: View.OnClickListener? = null

    /**
     * True only when the edit text's variation bits equal the visible-password variation, not for
     * a hidden password.
     */
    val isVisiblePasswordInputType: Boolean
        get() {
            val inputType = editText.inputType
            return Companion.isVisiblePasswordInputType(inputType)
        }

    /**
     * Determines if the country code container is visible.
     */
    fun isCountryCodeContainerVisible(): Boolean =
        countryCodeContainer.visibility == View.VISIBLE

    /**
     * Defaults to 1; setCountryCode updates the stored value and the displayed label together.
     */
    var countryCode = 1
        private set

    fun setCountryCode(countryCode: Int) {
        this.countryCode = countryCode
        countryCodeTextView.text = PhoneUtils.formatCountryCode(countryCode)
    }

    constructor(context: Context) : super(context) {
        createView(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        createView(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        createView(context, attrs, defStyleAttr)
    }

    /**
     * Runs once from each constructor and wires up every lateinit child, so no other member may be
     * used before it finishes. With a root and attachToRoot set to true, inflate returns this
     * layout itself.
     */
    fun createView(context: Context, attrs: AttributeSet?, defStyleAttr: Int): View {
        val view = LayoutInflater.from(context).inflate(R.layout.view_sticky_text_input_layout, this, true)

        textInputLayout = view.findViewById(R.id.text_input)

        editText = view.findViewById(R.id.edit_text)
        // Registered before the attributes are applied, so the initial setText below already
        // reaches onTextChanged.
        editText.addTextChangedListener(this)

        countryCodeContainer = view.findViewById(R.id.container_country_code)
        countryCodeTextView = countryCodeContainer.findViewById(R.id.txt_country_code)
        countryCodeContainer.setOnClickListener(this)

        errorTextView = view.findViewById(R.id.txt_error)

        clearImageView = view.findViewById(R.id.img_clear)
        clearImageView.setOnClickListener(this)

        customActionView = view.findViewById(R.id.img_custom_action)

        showTextView = view.findViewById(R.id.txt_show)
        showImageView = view.findViewById(R.id.img_show)
        showContainer = view.findViewById(R.id.container_show)

        footerView = view.findViewById(R.id.footer)
        activeFooterHeight = ViewUtils.dpToPx(resources, 2f).toInt()
        inactiveFooterHeight = ViewUtils.dpToPx(resources, 1f).toInt()

        var typedArray: TypedArray? = null

        try {
            typedArray = context.obtainStyledAttributes(intArrayOf(android.R.attr.textColorHint, R.attr.accentOneColor))

            // If the theme's accent colour is white, or is missing and the hint colour is white or
            // missing, no tint is applied. Otherwise the clear icon uses the accent colour while
            // activated and the hint colour when not.
            val textColorHint = typedArray!!.getColor(0, Color.WHITE)
            val color = typedArray.getColor(1, textColorHint)
            if (color != Color.WHITE) {
                val tintStateList = ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_activated), intArrayOf(-android.R.attr.state_activated)),
                    intArrayOf(color, textColorHint)
                )
                clearImageView.setColorFilter(tintStateList)
            }

        } finally {
            // Recycled in finally so the array is released even if reading a colour throws; the
            // same variable is then reused for the second read.
            typedArray?.recycle()
        }

        try {
            // The integer indices below are positions in the R.styleable.StickyTextInputLayout
            // array. Most use -1 (or 0 for resource ids) as a default meaning "attribute absent,
            // leave the child's own value".
            typedArray = context.obtainStyledAttributes(attrs, R.styleable.StickyTextInputLayout, defStyleAttr, 0)

            // TYPE_NULL is the default, which is neither a password nor a phone type, so no show
            // control or country code appears.
            val inputType = typedArray!!.getInt(6, InputType.TYPE_NULL)
            val maskHiddenPassword = typedArray.getBoolean(15, false)
            setInputType(inputType, maskHiddenPassword)

            val captureBackspaceOnEmpty = typedArray.getBoolean(11, false)
            editText.enableCaptureBackspaceOnEmptyField(captureBackspaceOnEmpty)

            // The footer keeps its inflated layout params unless a positive margin is given. In
            // that case it is replaced by a full-width, 1px, bottom-aligned line lifted by that
            // margin; its height is later rewritten by setFooterHeight.
            val footerBottomMargin =
                typedArray.getDimension(10, 0f).toInt()
            if (footerBottomMargin > 0) {
                val layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, 1,
                    Gravity.BOTTOM
                )
                layoutParams.setMargins(0, 0, 0, footerBottomMargin)
                footerView?.layoutParams = layoutParams
            }

            val nextFocusDown = typedArray.getInt(2, -1)
            if (nextFocusDown != -1) {
                editText.nextFocusDownId = nextFocusDown
            }

            val nextFocusForward = typedArray.getInt(9, -1)
            if (nextFocusForward != -1) {
                editText.nextFocusForwardId = nextFocusForward
            }

            // getDimension already returns pixels, hence the pixel unit when it is applied.
            val textSize = typedArray.getDimension(0, -1f)
            if (textSize != -1f) {
                editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            }

            val textAppearance = typedArray.getResourceId(17, -1)
            if (textAppearance != -1) {
                textInputLayout!!.setHintTextAppearance(textAppearance)
            }

            // The hint goes through setHint so it is also stored in the hint field for error
            // handling.
            setText(typedArray.getString(3))

            setHint(typedArray.getString(4))

            val maxLength = typedArray.getInt(5, -1)
            if (maxLength != -1) {
                setMaxLength(maxLength)
            }

            val imeOptions = typedArray.getInt(7, -1)
            if (imeOptions != -1) {
                editText.imeOptions = imeOptions
            }

            val completionHint = typedArray.getInt(13, -1)
            if (completionHint != -1) {
                editText.threshold = completionHint
            }

            // Applied after setText so that onUpdateTextState, which setClearable calls, sees the
            // initial text and shows the clear icon if needed.
            val clearable = typedArray.getBoolean(12, false)
            setClearable(clearable)

            // Comes after setClearable: a nonzero resource turns clearable back off, so a custom
            // action wins over clearable when both are set.
            val customActionImageRes = typedArray.getResourceId(14, 0)
            setCustomActionImageResource(customActionImageRes)

            // setPadding sets the left edge, so the start side is cleared only in left-to-right
            // layouts.
            val noPaddingStart = typedArray.getBoolean(16, false)

            if (noPaddingStart) {
                textInputLayout!!.setPadding(
                    0,
                    textInputLayout!!.paddingTop,
                    textInputLayout!!.paddingRight,
                    textInputLayout!!.paddingBottom
                )
                editText.setPadding(
                    0,
                    editText.paddingTop,
                    editText.paddingRight,
                    editText.paddingBottom
                )
                errorTextView.setPadding(
                    0,
                    errorTextView.paddingTop,
                    errorTextView.paddingRight,
                    errorTextView.paddingBottom
                )
            }
        } finally {
            typedArray?.recycle()
        }

        // Set last, after the attributes have been applied.
        editText.onFocusChangeListener = this

        return view
    }

    /**
     * One extra slot is requested only when an error is set, so mergeDrawableStates has room to
     * add STATE_ERROR to the base states.
     */
    override fun onCreateDrawableState(extraSpace: Int): IntArray {

        var drawableState: IntArray

        if (hasError()) {
            drawableState = super.onCreateDrawableState(extraSpace + 1)
            View.mergeDrawableStates(drawableState, STATE_ERROR)
        } else {
            drawableState = super.onCreateDrawableState(extraSpace)
        }

        return drawableState
    }

    /**
     * Turns the current drawable state back into calls. Activated sets the footer height, enabled
     * is mirrored to the edit text, and the custom error state goes to the edit text's error flag.
     */
    override fun drawableStateChanged() {
        super.drawableStateChanged()

        val state = drawableState

        var isActivated = false
        var isEnabled = false
        var hasError = false

        // Each flag stays false unless its attribute appears in the state array, so a missing
        // state is reported as false.
        for (s in state) {
            when (s) {
                android.R.attr.state_enabled -> isEnabled = true
                android.R.attr.state_activated -> isActivated = true
                R.attr.state_error -> hasError = true
            }
        }

        onActivatedChanged(isActivated)
        onEnabledChanged(isEnabled)
        onErrorChanged(hasError)
    }

    /**
     * v is the edit text. This container's own onFocusChangeListener is called with this layout as
     * the view, so outside listeners see focus on the compound field.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (hasFocus && editTextClickListener != null) {
            editTextClickListener!!.onClick(v)
        }

        if (null != onFocusChangeListener) {
            onFocusChangeListener!!.onFocusChange(this, hasFocus)
        }

        // Recomputes the activated state, because focus alone can activate an empty field.
        onUpdateTextState()
    }

    /**
     * The clear icon, show container and country-code container all send their clicks here.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.img_clear -> {
                if (null != clearClickListener) {
                    clearClickListener!!.onClick(v)
                }
                // The external listener runs before the text is cleared. Clearing then reaches
                // onTextChanged, which hides the clear icon through onUpdateTextState.
                editText.text = null
            }
            R.id.container_show -> {
                if (null != showHideClickListener) {
                    showHideClickListener!!.onClick(v)
                }
                // The external listener is told first, then the input type is flipped.
                togglePasswordVisiblity()
            }
            // The country-code container does nothing itself; it only forwards to the listener if
            // one is set.
            R.id.container_country_code -> if (null != countrySelectorClickListener) {
                countrySelectorClickListener!!.onClick(v)
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    /**
     * Runs on every edit, so the activated state and clear icon follow the text as it changes.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        onUpdateTextState()
    }

    override fun afterTextChanged(s: Editable) {

    }

    /**
     * Sets an [InputFilter] to limit the string length of the [AutoCompleteTextInputEditText].
     */
    fun setMaxLength(maxLength: Int) {
        // Replaces every existing filter on the edit text with one length filter, so earlier
        // filters are dropped.
        editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
    }

    /**
     * Clearable and a custom action exclude each other: enabling clearable removes the custom
     * action, and the state refresh shows or hides the clear icon at once.
     */
    fun setClearable(clearable: Boolean) {
        if (clearable) {
            removeCustomAction()
        }
        this.clearable = clearable
        onUpdateTextState()
    }

    /**
     * A zero resource does nothing and leaves an existing custom action as it is.
     */
    fun setCustomActionImageResource(customActionImageRes: Int) {
        if (customActionImageRes != 0) {
            setClearable(false)
            customActionView.visibility = View.VISIBLE
            customActionView.setImageResource(customActionImageRes)
        }
    }

    fun setCustomActionClickListener(clickListener: OnClickListener) {
        customActionView.setOnClickListener(clickListener)
    }

    /**
     * Also removes the click listener, so a later custom action needs setCustomActionClickListener
     * again.
     */
    fun removeCustomAction() {
        customActionView.visibility = View.GONE
        customActionView.setImageDrawable(null)
        customActionView.setOnClickListener(null)
    }

    fun setTextIsSelectable(selectable: Boolean) {
        editText.setTextIsSelectable(selectable)
    }

    /**
     * Only the variation bits decide the password case. For example, TYPE_CLASS_TEXT or
     * TYPE_TEXT_VARIATION_PASSWORD (0x81) masked with 0xff0 gives 0x80, a password. A number
     * password (0x12) gives 0x10, so it is not.
     */
    fun setInputType(inputType: Int, maskHiddenPassword: Boolean = false) {
        editText.inputType = inputType

        val isPasswordInputType = isPasswordInputType(inputType)
        // The show container is only ever made visible here; a later non-password type does not
        // hide it.
        if (isPasswordInputType) {
            if (maskHiddenPassword) {
                showTextView.visibility = View.GONE
                showImageView.visibility = View.VISIBLE
            } else {
                showTextView.visibility = View.VISIBLE
                showImageView.visibility = View.GONE
            }
            showContainer.visibility = View.VISIBLE
            showContainer.setOnClickListener(this)
        }

        val isPhoneNumberInputType = isPhoneNumberInputType(inputType)
        // Unlike the show container, the country code is shown or hidden on every call.
        countryCodeContainer.visibility = if (isPhoneNumberInputType) View.VISIBLE else View.GONE
    }

    fun requestEditTextFocus(): Boolean {
        return editText.requestFocus()
    }

    fun addTextChangedListener(textWatcher: TextWatcher) {
        editText.addTextChangedListener(textWatcher)
    }

    fun removeTextChangedListener(textWatcher: TextWatcher) {
        editText.removeTextChangedListener(textWatcher)
    }

    /**
     * Called from drawableStateChanged, so the footer grows when the field is focused or has text.
     */
    fun onActivatedChanged(isActivated: Boolean) {
        val footerHeight = if (isActivated) activeFooterHeight else inactiveFooterHeight
        setFooterHeight(footerHeight)
    }

    fun onEnabledChanged(enabled: Boolean) {
        editText.isEnabled = enabled
    }

    fun onErrorChanged(hasError: Boolean) {
        editText.setError(hasError)
    }

    /**
     * The single place that sets the activated state. For example, an unfocused field holding "a"
     * is activated, while an unfocused empty field is not.
     */
    fun onUpdateTextState() {
        val hasText = hasText()
        isActivated = editText.hasFocus() || hasText
        setClearIconVisibility(hasText)
    }

    fun <T> setCompletionAdapter(adapter: T) where T : ListAdapter, T : Filterable {
        editText.setAdapter(adapter)
    }

    /**
     * Changes only the flag and the drawable state. The message view and the hint are left as they
     * are, unlike setError(String?).
     */
    fun setError(hasError: Boolean) {
        errorState = hasError
        invalidate()
        refreshDrawableState()
    }

    fun setError(errorResId: Int) {
        setError(context.getString(errorResId))
    }

    /**
     * Null or an empty string clears the error. Any other message hides the floating hint and
     * shows the message; clearing restores the stored hint.
     */
    fun setError(errorMessage: String?) {
        errorState = !TextUtils.isEmpty(errorMessage)
        if (hasError()) {
            textInputLayout!!.hint = null
            errorTextView.text = errorMessage

            errorTextView.visibility = View.VISIBLE
        } else {
            textInputLayout!!.hint = hint
            errorTextView.text = null

            // INVISIBLE rather than GONE keeps the space of the message line, so the layout height
            // does not change when an error appears.
            errorTextView.visibility = View.INVISIBLE
        }

        // refreshDrawableState runs onCreateDrawableState and then drawableStateChanged, which
        // passes the new error flag on to the edit text.
        invalidate()
        refreshDrawableState()
    }

    /**
     * The error message shown, null when none; assigning it is setError(String?).
     */
    var error: String?
        @JvmName("error") get() = if (hasError()) errorTextView.text?.toString() else null
        @JvmName("error") set(value) = setError(value)

    fun hasError(): Boolean {
        return errorState
    }

    fun setText(resId: Int) {
        editText.setText(resId)
    }

    fun setText(text: CharSequence?) {
        editText.setText(text)
    }

    fun append(text: CharSequence?) {
        editText.append(text)
    }

    fun setTextSize(unit: Int, size: Float) {
        editText.setTextSize(unit, size)
    }

    fun setHint(hint: CharSequence?) {
        this.hint = hint
        textInputLayout!!.hint = hint
    }

    fun getText(): Editable {
        return editText.text
    }

    val text: Editable
        @JvmName("text") get() = editText.text

    /**
     * Empty text counts as no text, which deactivates an unfocused field and hides the clear icon.
     */
    fun hasText(): Boolean {
        return editText.text.isNotEmpty()
    }

    /**
     * Sets the [View.OnClickListener] to be called when the country code selector is
     * clicked.
     *
     * @param countrySelectorClickListener the [View.OnClickListener].
     */
    fun setOnCountryCodeClickListener(countrySelectorClickListener: OnClickListener) {
        this.countrySelectorClickListener = countrySelectorClickListener
    }

    /**
     * Sets the [View.OnClickListener] to be called when the clear field is
     * clicked.
     *
     * @param clearClickListener the [View.OnClickListener].
     */
    fun setOnClearClickListener(clearClickListener: OnClickListener) {
        this.clearClickListener = clearClickListener
    }

    /**
     * Sets the [View.OnClickListener] to be called when the show/hide
     * password field is clicked.
     *
     * @param showHideClickListener the [View.OnClickListener].
     */
    fun setOnShowHideClickListener(showHideClickListener: OnClickListener) {
        this.showHideClickListener = showHideClickListener
    }

    /**
     * Sets the [View.OnClickListener] to be called when the edit text
     * gains focus.
     *
     * @param editTextClickListener the [View.OnClickListener].
     */
    fun setOnEditTextClickListener(editTextClickListener: OnClickListener) {
        this.editTextClickListener = editTextClickListener
    }

    /**
     * Reuses the footer's current layout params and sets them again so the new height triggers a
     * layout pass.
     */
    private fun setFooterHeight(heightPx: Int) {
        val layoutParams = footerView!!.layoutParams
        layoutParams.height = heightPx
        footerView!!.layoutParams = layoutParams
    }

    /**
     * Shown only when the field is clearable and has text; for example, clearable with empty text
     * stays GONE.
     */
    private fun setClearIconVisibility(visible: Boolean) {
        clearImageView.visibility = if (clearable && visible) View.VISIBLE else View.GONE
    }

    /**
     * The new type is always TYPE_CLASS_TEXT with one of the two password variations, so any other
     * flags from the earlier input type are dropped.
     */
    private fun togglePasswordVisiblity() {
        val isPasswordVisible = Companion.isVisiblePasswordInputType(editText.inputType)
        // A visible password becomes hidden and the label then offers "show"; a hidden password
        // becomes visible and the label offers "hide".
        val inputType = if (isPasswordVisible)
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        else
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        editText.inputType = inputType
        showTextView.setText(if (isPasswordVisible) R.string.show else R.string.hide)
        showImageView.setImageResource(if (!isPasswordVisible) R.drawable.ic_show else R.drawable.ic_hide)
        // Places the cursor after the last character once the input type has been replaced.
        editText.setSelection(editText.length())
    }

    companion object {
        private val TAG = StickyTextInputLayout::class.java.simpleName

        /**
         * Merged into the drawable state by onCreateDrawableState and picked out again in
         * drawableStateChanged.
         */
        private val STATE_ERROR = intArrayOf(R.attr.state_error)

        private const val INPUT_TYPE_PASSWORD_HIDDEN = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        private const val INPUT_TYPE_PASSWORD_SHOWN =
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD

        private fun isPasswordInputType(inputType: Int): Boolean {
            val variation = inputType and InputType.TYPE_MASK_VARIATION
            return variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
        }

        private fun isVisiblePasswordInputType(inputType: Int): Boolean {
            val variation = inputType and InputType.TYPE_MASK_VARIATION
            return variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        }

        /**
         * Example: TYPE_CLASS_PHONE is 3. Masked with 0xf | 0xff0 it stays 3 and matches, while 3
         * with any variation bit set does not match.
         */
        private fun isPhoneNumberInputType(inputType: Int): Boolean {
            // Class and variation together: a phone class with no variation.
            val classType = inputType and (InputType.TYPE_MASK_CLASS or InputType.TYPE_MASK_VARIATION)
            return classType == InputType.TYPE_CLASS_PHONE
        }
    }
}
