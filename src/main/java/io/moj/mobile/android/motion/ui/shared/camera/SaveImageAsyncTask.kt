/*
 * Saves a byte array to a named file on a background thread, then passes the resulting Uri to the
 * listener on the main thread; the listener gets null when nothing was saved.
 */
package io.moj.mobile.android.motion.ui.shared.camera

import android.content.Context
import android.net.Uri
import android.os.AsyncTask

import io.moj.mobile.module.utility.android.io.file.FileUtils

import java.lang.ref.WeakReference

class SaveImageAsyncTask(
    context: Context,
    private val listener: OnImageReadyListener,
    private val filename: String
) : AsyncTask<ByteArray, Void, Uri>() {

    /**
     * Held weakly so that a pending save does not keep the caller's context alive.
     */
    private val parentRef: WeakReference<Context> = WeakReference(context)

    override fun doInBackground(vararg params: ByteArray): Uri? {
        val context = parentRef.get()

        // Only the first byte array is written; with no arguments, or a context already collected,
        // the result is null.
        return if (context != null && params.isNotEmpty()) {
            FileUtils.saveFile(context, filename, params[0])
        } else null

    }

    override fun onPostExecute(result: Uri?) {
        listener.onImageReady(result)
    }

    interface OnImageReadyListener {
        fun onImageReady(result: Uri?)
    }
}
