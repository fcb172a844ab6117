/*
 * Turns ContentResolver change notifications into a cold Flow. Each collector registers its own
 * observer for the uri and its descendants, and the entity is reloaded on every change on one
 * shared background thread. The observer is unregistered when collection ends.
 */
package io.moj.mobile.android.motion.migration.data

import android.content.ContentResolver
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

/**
 * Shared by every flow made here and started on first use; the second argument is the thread
 * priority.
 */
private val handlerThread = HandlerThread("ObservableContentThread", 5)

/**
 * Emits the result of [loadContent] whenever the content at [uri] changes.
 */
@FlowPreview
@ExperimentalCoroutinesApi
fun <Entity> getObservableContent(
    contentResolver: ContentResolver, uri: Uri, emitInitialContent: Boolean = false,
    loadContent: () -> Entity
): Flow<Entity> {
    // Guard needed because starting a thread twice throws.
    if (!handlerThread.isAlive) handlerThread.start()
    return channelFlow<Entity> {
        val handler = Handler(handlerThread.looper)
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                // Runs loadContent on the handler thread; offer drops the value instead of waiting
                // if the channel can't take it.
                offer(loadContent())
            }
        }
        // true also delivers changes for descendant URIs of uri.
        contentResolver.registerContentObserver(uri, true, observer)

        // Immediately dispatch the initial query.
        if (emitInitialContent) offer(loadContent())

        // Keeps the flow open until the collector cancels, then removes the observer.
        awaitClose { contentResolver.unregisterContentObserver(observer) }
    }
}
