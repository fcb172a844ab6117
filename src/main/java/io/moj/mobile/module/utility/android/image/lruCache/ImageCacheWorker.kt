package io.moj.mobile.module.utility.android.image.lruCache

import android.content.Context

import io.moj.mobile.module.utility.android.image.BitmapCache

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Maintenance of the shared image cache off the main thread, tied to a screen's lifecycle.
 */
class ImageCacheWorker(context: Context) {

    private var executor: ExecutorService? = Executors.newSingleThreadExecutor()

    init {
        // Creating a BitmapCache makes sure the shared cache exists with its proper size.
        BitmapCache(context.applicationContext)
    }

    /**
     * Drops every cached image whose key starts with prefix, so it is built again on next use.
     * After onDestroy the removal runs on the calling thread.
     */
    fun removeImagesForPrefix(prefix: String) {
        val task = Runnable { BitmapCache.removeForPrefix(prefix) }
        executor?.execute(task) ?: task.run()
    }

    /**
     * The cache lives in memory only, so there is nothing to write out when the screen pauses.
     */
    fun onPause() {}

    /**
     * Lets queued removals finish and releases the worker thread.
     */
    fun onDestroy() {
        executor?.shutdown()
        executor = null
    }
}
