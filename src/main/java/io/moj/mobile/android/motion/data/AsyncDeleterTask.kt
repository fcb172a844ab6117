/*
 * Deletes rows from the DataPersistenceManager off the main thread. The manager is fetched from
 * the App's Koin container, and the class, selection and arguments come from the constructor.
 */
package io.moj.mobile.android.motion.data

import android.os.AsyncTask
import io.moj.mobile.android.motion.App
import org.koin.android.ext.android.get

/**
 * Asynchronously deletes the entries matching the selection from the
 * [DataPersistenceManager].
 */
open class AsyncDeleterTask<T>(
    private val app: App?,
    private val clazz: Class<T>?,
    private val selection: String?,
    private val selectionArgs: Array<String>?
) :
    AsyncTask<Void, Void, Void>() {

    override fun doInBackground(vararg params: Void): Void? {
        // If any argument is null, the delete is skipped silently.
        if (clazz != null && selection != null && selectionArgs != null && app != null) {
            val dataPersistenceManager: DataPersistenceManager? = app.get<DataPersistenceManager>()
            // The safe call also skips the delete when no manager is resolved.
            dataPersistenceManager?.delete(clazz, selection, selectionArgs)
        }
        // Void result, so callers learn nothing about the outcome.
        return null
    }
}
