package io.moj.mobile.android.motion.util

import android.content.Context
import androidx.appcompat.app.AlertDialog

object DialogUtils {

    /** A dialog with one button; onConfirm runs when it is tapped. */
    fun newConfirmationDialog(
        context: Context,
        title: String?,
        message: String?,
        positiveButton: String?,
        onConfirm: () -> Unit
    ): AlertDialog = AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(positiveButton) { _, _ -> onConfirm() }
        .setCancelable(false)
        .create()
}
