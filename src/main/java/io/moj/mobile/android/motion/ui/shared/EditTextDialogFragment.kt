/*
 * Shows a dialog with one editable text field and returns what the user typed through onResult.
 * The Builder collects the options, and newInstance packs them into the arguments bundle.
 * onCreateDialog reads that bundle back to build an AlertDialog, and the typed text survives
 * recreation under the same ARG_TEXT key. When the input layout shows a country code container,
 * tapping it opens CountryCodeDialogFragment with this fragment as its target. The chosen Country
 * returns through onActivityResult, and deliverResult puts its code in front of the text. onShow
 * runs after the buttons exist and can take over the positive button so the dialog stays open.
 */
package io.moj.mobile.android.motion.ui.shared

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import io.moj.java.sdk.model.values.Country
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.widget.StickyTextInputLayout
import io.moj.mobile.android.motion.util.extension.getDefaultString
import io.moj.mobile.module.utility.android.extension.resolveColorRes
import io.moj.mobile.module.utility.android.os.ResourceUtils
import io.moj.mobile.module.utility.android.validation.PhoneUtils
import io.moj.mobile.module.utility.android.view.ViewUtils

/**
 * Acts as the listener for dialog buttons, dialog show, view clicks (country code container and
 * the taken-over positive button) and the keyboard Done action, so each callback below is
 * registered with this.
 */
class EditTextDialogFragment : ResultDialogFragment(),
    DialogInterface.OnClickListener,
    DialogInterface.OnShowListener,
    View.OnClickListener,
    TextView.OnEditorActionListener {

    /**
     * Set in onCreateDialog; every other method reads it, so none may run before the dialog is
     * created.
     */
    private lateinit var stickyTextInputLayout: StickyTextInputLayout
    private lateinit var textDescription: TextView
    private lateinit var subtitle: TextView
    /**
     * Starts from the device locale in onCreateDialog and is replaced by the picker's result. It
     * is read when the picker opens and when the result text is built.
     */
    private var country: Country? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.fragment_dialog_edit, null, false)
        // On first creation the text comes from the Builder's default. After recreation it comes
        // from the saved state, so edits in progress are not lost.
        val text =
            if (savedInstanceState == null) arguments!!.getString(ARG_TEXT)
            else savedInstanceState.getString(ARG_TEXT)

        stickyTextInputLayout = view.findViewById(R.id.edit)
        stickyTextInputLayout.isFocusable = true
        stickyTextInputLayout.setText(text)
        stickyTextInputLayout.editText?.setOnEditorActionListener(this)
        stickyTextInputLayout.addTextChangedListener(ClearErrorTextWatcher(stickyTextInputLayout))
        stickyTextInputLayout.setInputType(arguments!!.getInt(ARG_INPUT_TYPE))

        // A value of 0 (the Builder's default) means no length limit is set on the field.
        val maxInputLength = arguments!!.getInt(ARG_INPUT_MAX_LENGTH, 0)
        if (maxInputLength > 0) {
            stickyTextInputLayout.setMaxLength(maxInputLength)
        }
        stickyTextInputLayout.textInputLayout?.isCounterEnabled = true
        // The fallback of 50 applies only when the key is missing. The Builder always writes the
        // key, so the stored value is used, including 0.
        stickyTextInputLayout.textInputLayout?.counterMaxLength = arguments!!.getInt(ARG_INPUT_MAX_LENGTH, 50)

        // The click listener is attached only while the container is visible, so onClick only sees
        // that view id when country codes are in use.
        if (stickyTextInputLayout.isCountryCodeContainerVisible()) {
            stickyTextInputLayout.setOnCountryCodeClickListener(this)
        }
        textDescription = view.findViewById(R.id.txt_description)

        val hintText = arguments!!.getString(ARG_HINT)
        if (!TextUtils.isEmpty(hintText)) {
            stickyTextInputLayout.editText?.hint = hintText
        }

        val description = arguments!!.getString(ARG_DESCRIPTION_TEXT)
        if (!TextUtils.isEmpty(description)) {
            textDescription.text = description
            textDescription.visibility = View.VISIBLE
            // The alignment is a Gravity value; Gravity.CENTER is used when none was stored.
            textDescription.gravity = arguments!!.getInt(ARG_DESCRIPTION_ALIGNMENT, Gravity.CENTER)
        } else {
            textDescription.visibility = View.GONE
        }

        subtitle = view.findViewById(R.id.txt_subtitle)
        val subtitleText = arguments!!.getString(ARG_SUBTITLE_TEXT)
        if (!TextUtils.isEmpty(subtitleText)) {
            subtitle.text = subtitleText
            subtitle.visibility = View.VISIBLE
        } else {
            subtitle.visibility = View.GONE
        }

        // Finds the starting country code. The default_country_code resource wins when it is
        // non-zero. A 0, or a missing context, falls back to a lookup by the locale's region.
        val locale = ResourceUtils.getLocale(context!!)
        val phoneUtils = PhoneUtils.getInstance()
        var countryCode = context?.resources?.getInteger(R.integer.default_country_code) ?: 0
        if (countryCode == 0) {
            countryCode = phoneUtils.getCountryCodeForRegion(locale.country)
        }
        // The Country keeps the locale's display name, the numeric code and the region, and it is
        // handed to the picker as its current selection.
        country = Country(locale.displayName, countryCode, locale.country)
        if (stickyTextInputLayout.isCountryCodeContainerVisible()) {
            stickyTextInputLayout.setCountryCode(PhoneUtils.formatCountryCode(country!!.code).toInt())
        }

        val builder = AlertDialog.Builder(context!!).setView(view)

        // The title resource takes the placeholder as a format argument when one is given
        val title = arguments?.getInt(ARG_TITLE_RES_ID)?.takeIf { it != 0 }?.run {
            val optionalPlaceholder = arguments?.getString(ARG_OPTIONAL_PLACEHOLDER)
            if (optionalPlaceholder != null) {
                context?.getString(this, optionalPlaceholder)
            } else {
                context?.getString(this)
            }
        }
        // The colour span covers the whole title, from 0 to its length. When the resource id is 0
        // or the string is empty, no title is set.
        if (title != null && title.isNotEmpty()) {
            val titleColorRes = arguments!!.getInt(ARG_TITLE_COLOR_RES)
            // The colour resource defaults to black in the Builder.
            val titleColor = context?.resolveColorRes(titleColorRes)!!
            val colorSpan = ForegroundColorSpan(titleColor)
            val spannableBuilder = SpannableStringBuilder(title)
            spannableBuilder.setSpan(colorSpan, 0, title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setTitle(spannableBuilder)
        }

        // Each button is added only when its text is non-empty. All buttons share this listener,
        // so the which value tells them apart.
        val positiveText = arguments!!.getString(ARG_POSITIVE_TEXT)
        if (!TextUtils.isEmpty(positiveText)) {
            builder.setPositiveButton(positiveText, this)
        }

        val neutralText = arguments!!.getString(ARG_NEUTRAL_TEXT)
        if (!TextUtils.isEmpty(neutralText)) {
            builder.setNeutralButton(neutralText, this)
        }

        val negativeText = arguments!!.getString(ARG_NEGATIVE_TEXT)
        if (!TextUtils.isEmpty(negativeText)) {
            builder.setNegativeButton(negativeText, this)
        }

        val alertDialog = builder.create()
        // The show listener is needed because AlertDialog buttons only exist once the dialog is
        // shown.
        alertDialog.setOnShowListener(this)

        return alertDialog
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved under ARG_TEXT so onCreateDialog prefers it over the Builder's default on
        // recreation.
        outState.putString(ARG_TEXT, stickyTextInputLayout.text.toString())
    }

    override fun onShow(dialog: DialogInterface) {
        val editText = stickyTextInputLayout.editText!!
        // Puts the cursor after any prefilled text before the keyboard opens.
        editText.setSelection(editText.text.length)
        ViewUtils.showSoftKeyboard(editText)

        val autoDismiss = arguments!!.getBoolean(ARG_AUTO_DISMISS)
        // With autoDismiss off, the positive button's listener is replaced by this View listener.
        // The button then calls deliverResult without AlertDialog closing the dialog, so a caller
        // can use setError and keep it open.
        if (!autoDismiss) {
            val button = (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
            button.setOnClickListener(this)
        }
    }

    /**
     * Handles the country code container and, when autoDismiss is false, the positive button that
     * onShow took over.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.container_country_code -> {
                // The keyboard is closed before the picker opens; onActivityResult reopens it.
                ViewUtils.closeSoftKeyboard(v)
                val fragment = CountryCodeDialogFragment.newInstance(country)
                // The picker reports back through the target fragment, so its result arrives in
                // onActivityResult with REQUEST_CODE_COUNTRY_CODE.
                fragment.setTargetFragment(this, REQUEST_CODE_COUNTRY_CODE)
                fragment.show(fragmentManager!!, CountryCodeDialogFragment.TAG)
            }
            else -> {
                deliverResult(DialogInterface.BUTTON_POSITIVE)
            }
        }
    }

    /**
     * Handles clicks from buttons AlertDialog still owns; which is the button constant, such as
     * BUTTON_NEGATIVE. AlertDialog dismisses itself after this call.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        deliverResult(which)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a RESULT_OK from the picker changes the country and the displayed code.
        if (requestCode == REQUEST_CODE_COUNTRY_CODE && resultCode == Activity.RESULT_OK) {
            country = data!!.getSerializableExtra("EXTRA_COUNTRY_CODE") as? Country
            stickyTextInputLayout.setCountryCode(PhoneUtils.formatCountryCode(country!!.code).toInt())
        }

        // The keyboard is shown again for any picker result, including a cancel, because it was
        // closed before the picker opened.
        if (requestCode == REQUEST_CODE_COUNTRY_CODE) {
            val editText = stickyTextInputLayout.editText!!
            ViewUtils.showSoftKeyboard(editText)
        }
    }

    override fun onResume() {
        super.onResume()
        // After recreation, a picker that is already showing still points at the old fragment.
        // Linking it to this instance makes its result arrive here.
        val fragment = fragmentManager!!.findFragmentByTag(CountryCodeDialogFragment.TAG)
        fragment?.setTargetFragment(this, REQUEST_CODE_COUNTRY_CODE)
    }

    /**
     * The screen suffix comes from the title resource. It is null when the fragment has no title
     * or no arguments.
     */
    override fun getScreenSuffix(): String? {
        return (arguments ?: return null).getInt(ARG_TITLE_RES_ID).takeIf { it != 0 }?.run {
            context?.getDefaultString(this)
        }
    }

    /**
     * Shows an error on the field. It is useful together with autoDismiss(false), when the dialog
     * stays open after the positive click.
     */
    fun setError(error: String) {
        stickyTextInputLayout.error = error
    }

    /**
     * Every button path ends here, so the result Intent always carries RESULT_TEXT, and which
     * tells the caller which button was pressed.
     */
    private fun deliverResult(which: Int) {
        val data = Intent()
        var text = stickyTextInputLayout.text.toString()
        if (stickyTextInputLayout.isCountryCodeContainerVisible()) {
            // The numeric code is put in front with no separator. For example, code 1 and typed
            // "2345" give "12345".
            text = country!!.code.toString() + text
        }
        data.putExtra(RESULT_TEXT, text)
        onResult(which, data)
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Done on the keyboard clicks the positive button, so it follows the same path as a tap,
        // whether or not autoDismiss is on.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            return true
        }
        return false
    }

    /**
     * Collects the options and turns them into arguments through newInstance; build also sets the
     * target fragment when one was given.
     */
    class Builder(private val context: Context) {

        @ColorRes
        private var titleColorRes: Int = android.R.color.black

        /**
         * 0 means no title; onCreateDialog and getScreenSuffix both treat 0 as absent.
         */
        @StringRes
        private var titleResId: Int = 0
        private var optionalPlaceholder: String? = null
        private var positiveButtonText: String? = null
        private var neutralButtonText: String? = null
        private var negativeButtonText: String? = null
        private var defaultText: String? = null
        private var cancelable = true
        /**
         * true lets AlertDialog close the dialog on the positive click; false keeps it open, as
         * set up in onShow.
         */
        private var autoDismiss = true
        private var subtitle: String? = null

        private var inputType = InputType.TYPE_CLASS_TEXT
        /**
         * 0 means no limit on the field.
         */
        private var maxInputLength = 0
        private var hint: String? = null

        private var descriptionText: String? = null
        private var descriptionAlignment = Gravity.CENTER

        private var targetFragment: Fragment? = null
        /**
         * target() always sets this together with targetFragment.
         */
        private var requestCode: Int? = null

        fun titleColor(@ColorRes colorRes: Int): Builder {
            this.titleColorRes = colorRes
            return this
        }

        fun title(@StringRes titleResId: Int, optionalPlaceholder: String? = null): Builder {
            this.titleResId = titleResId
            this.optionalPlaceholder = optionalPlaceholder
            return this
        }

        fun subtitle(subtitle: String): Builder {
            this.subtitle = subtitle
            return this
        }

        fun subtitle(@StringRes subtitleResId: Int): Builder {
            // The resource overloads turn the id into a string right away with the Builder's
            // context, so only plain strings reach the arguments.
            return subtitle(context.getString(subtitleResId))
        }

        fun text(text: String): Builder {
            defaultText = text
            return this
        }

        fun text(@StringRes textResId: Int): Builder {
            return text(context.getString(textResId))
        }

        fun description(descriptionText: String): Builder {
            this.descriptionText = descriptionText
            return this
        }

        fun descriptionAlignment(alignment: Int): Builder {
            descriptionAlignment = alignment
            return this
        }

        fun description(@StringRes descResId: Int): Builder {
            return description(context.getString(descResId))
        }

        fun positiveButton(text: String): Builder {
            positiveButtonText = text
            return this
        }

        fun positiveButton(@StringRes textResId: Int): Builder {
            return positiveButton(context.getString(textResId))
        }

        fun negativeButton(text: String): Builder {
            negativeButtonText = text
            return this
        }

        fun negativeButton(@StringRes textResId: Int): Builder {
            return negativeButton(context.getString(textResId))
        }

        fun neutralButton(text: String): Builder {
            neutralButtonText = text
            return this
        }

        fun neutralButton(@StringRes textResId: Int): Builder {
            return neutralButton(context.getString(textResId))
        }

        fun target(target: Fragment, requestCode: Int): Builder {
            this.targetFragment = target
            this.requestCode = requestCode
            return this
        }

        fun cancelable(cancelable: Boolean): Builder {
            this.cancelable = cancelable
            return this
        }

        fun autoDismiss(autoDismiss: Boolean): Builder {
            this.autoDismiss = autoDismiss
            return this
        }

        fun inputType(inputType: Int): Builder {
            this.inputType = inputType
            return this
        }

        fun maxInputLength(max: Int): Builder {
            this.maxInputLength = max
            return this
        }

        fun hint(hint: String?): Builder {
            this.hint = hint
            return this
        }


        fun build(): EditTextDialogFragment {
            val fragment = newInstance(
                titleResId = titleResId,
                titleColorRes = titleColorRes,
                message = defaultText,
                description = descriptionText,
                descriptionAlignment = descriptionAlignment,
                subtitle = subtitle,
                positiveText = positiveButtonText,
                neutralText = neutralButtonText,
                negativeText = negativeButtonText,
                cancelable = cancelable,
                autoDismiss = autoDismiss,
                inputType = inputType,
                maxInputLength = maxInputLength,
                hint = hint,
                optionalPlaceholder = optionalPlaceholder
            )
            // requestCode is non-null whenever targetFragment is, because target() sets both; the
            // result of onResult then goes to that fragment.
            targetFragment?.let { fragment.setTargetFragment(it, requestCode!!) }
            return fragment
        }

        /**
         * A shortcut for build followed by DialogFragment.show with the given tag.
         */
        fun show(fragmentManager: FragmentManager, tag: String) {
            build().show(fragmentManager, tag)
        }
    }

    companion object {
        val TAG: String = EditTextDialogFragment::class.java.simpleName!!

        private const val ARG_TITLE_RES_ID = "ARG_TITLE_RES_ID"
        private const val ARG_AUTO_DISMISS = "ARG_AUTO_DISMISS"
        private const val ARG_OPTIONAL_PLACEHOLDER = "ARG_OPTIONAL_PLACEHOLDER"

        private const val ARG_TITLE_COLOR_RES = "ARG_TITLE_COLOR_RES"
        private const val ARG_TEXT = "ARG_TEXT"
        private const val ARG_DESCRIPTION_TEXT = "ARG_DESCRIPTION_TEXT"
        private const val ARG_SUBTITLE_TEXT = "ARG_SUBTITLE_TEXT"
        private const val ARG_POSITIVE_TEXT = "ARG_POSITIVE_TEXT"
        private const val ARG_NEUTRAL_TEXT = "ARG_NEUTRAL_TEXT"
        private const val ARG_NEGATIVE_TEXT = "ARG_NEGATIVE_TEXT"
        private const val ARG_INPUT_TYPE = "ARG_INPUT_TYPE"
        private const val ARG_INPUT_MAX_LENGTH = "ARG_INPUT_MAX_LENGTH"
        private const val ARG_HINT = "ARG_HINT"
        private const val ARG_DESCRIPTION_ALIGNMENT = "ARG_DESCRIPTION_ALIGNMENT"

        const val RESULT_TEXT = "RESULT_TEXT"

        /**
         * Marks results that come back from CountryCodeDialogFragment in onActivityResult.
         */
        private const val REQUEST_CODE_COUNTRY_CODE = 9998

        private fun newInstance(
            titleResId: Int,
            @ColorRes titleColorRes: Int,
            message: String?,
            description: String?,
            descriptionAlignment: Int,
            subtitle: String?,
            positiveText: String?,
            neutralText: String?,
            negativeText: String?,
            cancelable: Boolean,
            autoDismiss: Boolean,
            inputType: Int,
            maxInputLength: Int,
            hint: String?,
            optionalPlaceholder: String?
        ): EditTextDialogFragment {
            val args = Bundle()
            args.putInt(ARG_TITLE_RES_ID, titleResId)
            // The placeholder is stored only when given, so the null check in onCreateDialog picks
            // getString without format arguments otherwise.
            if (optionalPlaceholder != null) args.putString(ARG_OPTIONAL_PLACEHOLDER, optionalPlaceholder)
            args.putInt(ARG_TITLE_COLOR_RES, titleColorRes)
            args.putString(ARG_TEXT, message)
            args.putString(ARG_DESCRIPTION_TEXT, description)
            args.putString(ARG_SUBTITLE_TEXT, subtitle)
            args.putString(ARG_POSITIVE_TEXT, positiveText)
            args.putString(ARG_NEUTRAL_TEXT, neutralText)
            args.putString(ARG_NEGATIVE_TEXT, negativeText)
            args.putBoolean(ARG_AUTO_DISMISS, autoDismiss)
            args.putInt(ARG_INPUT_TYPE, inputType)
            args.putInt(ARG_DESCRIPTION_ALIGNMENT, descriptionAlignment)
            args.putInt(ARG_INPUT_MAX_LENGTH, maxInputLength)
            args.putString(ARG_HINT, hint)

            return EditTextDialogFragment().apply {
                arguments = args
                // Cancelable is set on the fragment itself, not stored in the arguments.
                setCancelable(cancelable)
            }
        }
    }
}
