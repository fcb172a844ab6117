package io.moj.mobile.android.motion.data.loader

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.loader.content.AsyncTaskLoader

/**
 * Base loader over the app's content provider. It loads off the main thread, keeps the last result
 * and loads again whenever the content under one of [uris] (or below it) changes.
 */
abstract class AbstractLoader<T>(context: Context, private val uris: Array<out Uri>) : AsyncTaskLoader<T>(context) {

    constructor(context: Context, uri: Uri, vararg moreUris: Uri) : this(context, arrayOf(uri, *moreUris))

    private var observer: ContentObserver? = null
    private var result: T? = null
    private var hasResult = false

    override fun deliverResult(data: T?) {
        if (isReset) {
            return
        }
        result = data
        hasResult = true
        if (isStarted) {
            super.deliverResult(data)
        }
    }

    override fun onStartLoading() {
        if (hasResult) {
            deliverResult(result)
        }
        registerObserver()
        // A change seen while stopped, or no result yet, starts a new load.
        if (takeContentChanged() || !hasResult) {
            forceLoad()
        }
    }

    override fun onStopLoading() {
        cancelLoad()
    }

    override fun onReset() {
        super.onReset()
        onStopLoading()
        unregisterObserver()
        result = null
        hasResult = false
    }

    private fun registerObserver() {
        if (observer != null) {
            return
        }
        val contentObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun deliverSelfNotifications(): Boolean = true

            override fun onChange(selfChange: Boolean) {
                onContentChanged()
            }
        }
        // Descendants too, so an item URI change also reaches a loader of the whole entity.
        uris.forEach { context.contentResolver.registerContentObserver(it, true, contentObserver) }
        observer = contentObserver
    }

    private fun unregisterObserver() {
        observer?.let { context.contentResolver.unregisterContentObserver(it) }
        observer = null
    }
}
