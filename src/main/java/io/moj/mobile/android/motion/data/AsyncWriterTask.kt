/*
 * Writes one object to the DataPersistenceManager on a background thread. The manager is resolved
 * from the App's Koin container or passed in directly by the caller.
 */
package io.moj.mobile.android.motion.data

import android.os.AsyncTask
import io.moj.mobile.android.motion.App
import org.koin.android.ext.android.get

/**
 * Asynchronously writes the specified data to the
 * [DataPersistenceManager].
 */
class AsyncWriterTask : AsyncTask<Void, Void, Void> {
    private val dataPersistenceManager: DataPersistenceManager?
    private val data: Any

    /**
     * A null App gives a null manager, so the later write does nothing.
     */
    constructor(
        app: App?,
        data: Any
    ) : this(app?.get<DataPersistenceManager>(), data)

    constructor(
        dataPersistenceManager: DataPersistenceManager?,
        data: Any
    ) {
        this.dataPersistenceManager = dataPersistenceManager
        this.data = data
    }

    override fun doInBackground(vararg params: Void): Void? {
        dataPersistenceManager?.write(data)
        return null
    }
}
