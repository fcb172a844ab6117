/*
 * Builds an alert dialog from strings stored in its arguments bundle, then sends each button tap
 * first to an optional listener held in memory and then to onResult. The companion factories and
 * the nested Builder write the same argument keys, and onCreateDialog reads them back each time
 * the dialog is created, so the texts survive a re-created fragment but the listener does not. A
 * title is either a ready string or a string resource id that is resolved when the dialog is
 * created. The Builder instead resolves all its resources up front with the context it was given.
 */
package io.moj.mobile.android.motion.ui.shared

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * A message with up to three buttons. A tap goes to the click listener (setOnClickListener), if
 * any, and to the target fragment as a result whose code is the button: RESULT_OK (-1) for the
 * positive one, DialogInterface.BUTTON_NEGATIVE (-2) and BUTTON_NEUTRAL (-3) for the others; a
 * cancel answers RESULT_CANCELED. A button is shown only when it has a label.
 */
class AlertDialogFragment : ResultDialogFragment(), DialogInterface.OnClickListener {

    private var onClickListener: DialogInterface.OnClickListener? = null

    /** Not kept across a re-creation of the dialog: results through the target fragment are. */
    fun setOnClickListener(listener: DialogInterface.OnClickListener?) {
        onClickListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val builder = AlertDialog.Builder(requireContext())
        // A title string takes precedence over a title resource. Builder-made dialogs never store
        // ARG_TITLE_RES, so getInt returns its default 0 and takeIf drops it; a stored resource id
        // of 0 likewise means no title.
        val title = args.getString(ARG_TITLE)
            ?: args.getInt(ARG_TITLE_RES).takeIf { it != 0 }?.let { getString(it) }
        title?.let { builder.setTitle(it) }
        // Each text is optional. A null message leaves the body empty, and a null label means that
        // button is never added, so a dialog with all three labels null shows no buttons.
        args.getString(ARG_MESSAGE)?.let { builder.setMessage(it) }
        // All three buttons share this fragment as their listener, and onClick learns which button
        // was tapped from its which argument.
        args.getString(ARG_POSITIVE)?.let { builder.setPositiveButton(it, this) }
        args.getString(ARG_NEUTRAL)?.let { builder.setNeutralButton(it, this) }
        args.getString(ARG_NEGATIVE)?.let { builder.setNegativeButton(it, this) }
        return builder.create()
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        // The listener runs before the result is handed on and gets the same which value, so for
        // the positive button it sees -1.
        onClickListener?.onClick(dialog, which)
        // Only the newInstance factories store extras. Builder-made dialogs store null, so
        // onResult gets a null Intent for them.
        val extras = arguments?.getBundle(ARG_EXTRAS)
        onResult(which, extras?.let { Intent().putExtras(it) })
    }

    /**
     * Collects the dialog's texts, resolving string resources with the given context.
     */
    class Builder(private val context: Context?) {
        /**
         * A text stays null when its setter is never called or when the context is null, and
         * onCreateDialog then leaves that part out.
         */
        private var title: String? = null
        private var message: String? = null
        private var positive: String? = null
        private var neutral: String? = null
        private var negative: String? = null
        private var cancelable = true
        private var targetFragment: Fragment? = null
        private var requestCode = 0

        fun title(@StringRes titleRes: Int, vararg formatArgs: Any?): Builder {
            // formatArgs fill the format placeholders of the resource, as getString(int,
            // Object...) does. With a null context the title stays null and the dialog has none.
            title = context?.getString(titleRes, *formatArgs)
            return this
        }

        fun message(@StringRes messageRes: Int): Builder = message(context?.getString(messageRes))

        fun message(message: String?): Builder {
            this.message = message
            return this
        }

        fun positiveButton(@StringRes textRes: Int): Builder = positiveButton(context?.getString(textRes))

        fun positiveButton(text: String?): Builder {
            positive = text
            return this
        }

        fun neutralButton(@StringRes textRes: Int): Builder = neutralButton(context?.getString(textRes))

        fun neutralButton(text: String?): Builder {
            neutral = text
            return this
        }

        fun negativeButton(@StringRes textRes: Int): Builder = negativeButton(context?.getString(textRes))

        fun negativeButton(text: String?): Builder {
            negative = text
            return this
        }

        fun cancelable(cancelable: Boolean): Builder {
            this.cancelable = cancelable
            return this
        }

        /** The button results go to [target]'s onActivityResult under [requestCode]. */
        fun target(target: Fragment, requestCode: Int): Builder {
            targetFragment = target
            this.requestCode = requestCode
            return this
        }

        /**
         * build goes through the private factory, so the title travels as a ready string and no
         * extras are stored. A target, when one was set, is attached to the new instance before it
         * can be shown.
         */
        fun build(): AlertDialogFragment =
            newInstance(title, message, positive, neutral, negative, cancelable, null).also { dialog ->
                targetFragment?.let { dialog.setTargetFragment(it, requestCode) }
            }

        /** Builds and shows the dialog; does nothing without a fragment manager. */
        fun show(fragmentManager: FragmentManager?, tag: String?): AlertDialogFragment {
            val dialog = build()
            // The dialog is returned even when no manager was given, in which case it is never
            // shown.
            fragmentManager?.let { dialog.show(it, tag) }
            return dialog
        }
    }

    companion object {
        private const val ARG_TITLE = "ARG_TITLE"
        private const val ARG_MESSAGE = "ARG_MESSAGE"
        private const val ARG_POSITIVE = "ARG_POSITIVE"
        private const val ARG_NEUTRAL = "ARG_NEUTRAL"
        private const val ARG_NEGATIVE = "ARG_NEGATIVE"
        private const val ARG_EXTRAS = "ARG_EXTRAS"

        /**
         * A dialog titled [titleRes] (0 for none); [extras] come back as the result's extras.
         */
        fun newInstance(
            @StringRes titleRes: Int,
            messageRes: String?,
            positiveLabelRes: String?,
            neutralLabelRes: String? = null,
            negativeLabelRes: String? = null,
            cancelable: Boolean = true,
            extras: Bundle? = null
        ): AlertDialogFragment = AlertDialogFragment().apply {
            // A null title string makes onCreateDialog fall back to the resource id stored right
            // after it.
            arguments = newArguments(null, messageRes, positiveLabelRes, neutralLabelRes, negativeLabelRes, extras)
                .apply { putInt(ARG_TITLE_RES, titleRes) }
            isCancelable = cancelable
        }

        /** A dialog with a positive and a negative button. */
        fun newInstance(
            @StringRes titleRes: Int,
            messageRes: String?,
            positiveLabelRes: String?,
            negativeLabelRes: String?,
            cancelable: Boolean
        ): AlertDialogFragment = newInstance(titleRes, messageRes, positiveLabelRes, null, negativeLabelRes, cancelable, null)

        /** A dialog without a title. */
        fun newInstance(
            messageRes: String?,
            positiveLabelRes: String?,
            neutralLabelRes: String?,
            negativeLabelRes: String?,
            cancelable: Boolean,
            extras: Bundle?
        ): AlertDialogFragment = newInstance(null, messageRes, positiveLabelRes, neutralLabelRes, negativeLabelRes, cancelable, extras)

        private const val ARG_TITLE_RES = "ARG_TITLE_RES"

        /**
         * The Builder and the untitled public overload both reach this factory. A null first
         * argument can only match this String? parameter, not the Int one.
         */
        private fun newInstance(
            title: String?, message: String?, positive: String?, neutral: String?, negative: String?,
            cancelable: Boolean, extras: Bundle?
        ): AlertDialogFragment = AlertDialogFragment().apply {
            arguments = newArguments(title, message, positive, neutral, negative, extras)
            isCancelable = cancelable
        }

        private fun newArguments(
            title: String?, message: String?, positive: String?, neutral: String?, negative: String?, extras: Bundle?
        ) = Bundle().apply {
            // putString stores a null value as null and getString reads it back as null, so the
            // matching part of the dialog is skipped.
            putString(ARG_TITLE, title)
            putString(ARG_MESSAGE, message)
            putString(ARG_POSITIVE, positive)
            putString(ARG_NEUTRAL, neutral)
            putString(ARG_NEGATIVE, negative)
            putBundle(ARG_EXTRAS, extras)
        }
    }
}
