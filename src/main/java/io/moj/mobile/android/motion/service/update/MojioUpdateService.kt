/*
 * Keeps Mojio data in the local database current while activities are bound. attach schedules a
 * repeating SyncRunnable on a main-looper Handler, and each tick calls sync. sync polls the REST
 * API through MojiosCallback when there is no connected websocket listener; otherwise it writes
 * the changes the websocket has cached through AsyncWriterTask. A successful poll with
 * use_websocket set replaces the websocket listener with one seeded from the polled list. Error
 * codes and network failures reach any attached activity that implements NetworkErrorListener.
 * onUnbind schedules stopSelf after a keep-alive delay and onRebind cancels it. The runnables and
 * the callback hold the service weakly and do nothing once it is gone.
 */
package io.moj.mobile.android.motion.service.update

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.google.gson.Gson
import io.moj.java.sdk.Query
import io.moj.java.sdk.logging.Log
import io.moj.java.sdk.model.Mojio
import io.moj.java.sdk.model.response.DataResponse
import io.moj.java.sdk.model.response.ListResponse
import io.moj.java.sdk.websocket.MojioWebSocketListener
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.AsyncWriterTask
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.service.shared.GenericBinder
import io.moj.mobile.android.motion.service.shared.NetworkErrorListener
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import org.koin.android.ext.android.getKoin
import retrofit2.Call
import retrofit2.Response

class MojioUpdateService : Service(), UpdateServiceInterface {

    // BIND
    private val binder = GenericBinder(this)

    // DATA SYNC
    lateinit var app: App
    /**
     * Set in onCreate and set to null in onDestroy; every later handler!! call throws if it runs
     * after destruction.
     */
    private var handler: Handler? = null
    /**
     * Built with Integer.MAX_VALUE, but attach overwrites writingFrequencyMs before it ever posts
     * this runnable.
     */
    private lateinit var syncRunnable: SyncRunnable
    private lateinit var delayedStopServiceRunnable: DelayedStopServiceRunnable

    // ERROR CALLBACKS
    private var listeners: MutableSet<NetworkErrorListener>? = null

    // WEBSOCKET
    private var useWebSocket = false
    /**
     * When null or not connected, sync falls back to REST polling.
     */
    private var wsListener: MojioWsListener? = null

    override fun onCreate() {
        super.onCreate()

        app = applicationContext as App
        useWebSocket = resources.getBoolean(R.bool.use_websocket)
        // The main looper makes every sync tick, every delayed stop and every listener
        // notification from the tick run on the main thread.
        handler = Handler(Looper.getMainLooper())
        syncRunnable = SyncRunnable(
            this, Integer.MAX_VALUE
        )
        delayedStopServiceRunnable = DelayedStopServiceRunnable(
            this
        )
        listeners = HashSet()
        Log.v(TAG, "Service started")
    }

    override fun onDestroy() {
        super.onDestroy()

        // disconnect from websocket
        disconnectAllWebSocket()
        // stop running
        handler!!.removeCallbacks(syncRunnable)

        handler = null
        listeners!!.clear()
        Log.v(TAG, "Service stopped")
    }

    /* SERVICE LIFECYCLE */

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    override fun onRebind(intent: Intent) {
        // cancel stopping the service
        handler!!.removeCallbacks(delayedStopServiceRunnable)
    }

    /**
     * The delayed stop fires after service_keep_alive_in_background_ms. Returning true makes a
     * later bind call onRebind, which cancels that stop.
     */
    override fun onUnbind(intent: Intent): Boolean {
        // keep service alive for a fixed time in case we get re-bind
        handler!!.postDelayed(
            delayedStopServiceRunnable,
            resources.getInteger(R.integer.service_keep_alive_in_background_ms).toLong()
        )
        return true
    }

    /* SERVICE CONTROL */

    override fun attach(
        activity: Activity,
        writingFrequencyMs: Int, updateNow: Boolean,
    ) {
        // remove old sync procedure
        detach(activity)
        // start new sync procedure
        syncRunnable.writingFrequencyMs = writingFrequencyMs
        // detach above removed any earlier tick, so only one chain runs. With 30000 the first sync
        // comes after 30 s, and SyncRunnable then reposts itself every 30 s.
        handler!!.postDelayed(syncRunnable, writingFrequencyMs.toLong())
        // sync(true) polls when there is no connected websocket; otherwise it writes every cached
        // mojio, not only the changed ones.
        if (updateNow) {
            // perform update ASAP
            sync(true)
        }
        // register error listener
        if (activity is io.moj.mobile.android.motion.service.shared.NetworkErrorListener) {
            // listeners is a set, so attaching the same activity twice leaves one entry.
            listeners!!.add(activity as io.moj.mobile.android.motion.service.shared.NetworkErrorListener)
        }
    }

    override fun detach(activity: Activity) {
        // There is one shared runnable, so detaching any activity stops the periodic sync for all
        // of them until the next attach.
        handler!!.removeCallbacks(syncRunnable)
        // unregister error listener
        if (activity is io.moj.mobile.android.motion.service.shared.NetworkErrorListener) {
            listeners!!.remove(activity as io.moj.mobile.android.motion.service.shared.NetworkErrorListener)
        }
    }

    override fun restart() {
        // After the listener is dropped, sync(true) always polls, and a new websocket listener is
        // made only when that poll succeeds.
        reconnectAllWebSocket()
    }

    /**
     * A null code means a network failure and any other value is the HTTP status of a failed poll.
     */
    internal fun notifyListeners(responseCode: Int?) {
        for (c in listeners!!) {
            c!!.onUpdateError(responseCode)
        }
    }

    /* MOJIO FETCHING */

    private fun pollAll() {
        Log.v(TAG, "Polling for all mojios")
        val mojiosCallback = DataPersistingCallback.wrap(
            app,
            MojiosCallback(this)
        ).withDelete(Mojio::class.java)
        // The poll asks only for the first mojios_to_sync results, so the websocket cache is
        // seeded with at most that many mojios.
        val query = Query()
            .top(resources.getInteger(R.integer.mojios_to_sync))
        app.getKoin().get<MojioClient>().rest().getMojios(query).enqueue(mojiosCallback!!)
    }

    private fun connectAllToWebSocket(mojioList: List<Mojio>) {
        // Removing the old listener first keeps at most one websocket listener registered.
        disconnectAllWebSocket()
        wsListener = MojioWsListener(
            app,
            mojioList
        )
        try {
            Log.v(TAG, "Connecting to WebSocket")
            // If this throws, the exception is only logged. wsListener stays set but is never
            // marked connected, so each tick keeps polling and retries the connection on success.
            app.getKoin().get<MojioClient>().webSocket().getMojios(wsListener)
        } catch (e: IOException) {
            Log.e(TAG, "Error connecting WebSocket for Mojios", e)
        }

    }

    private fun disconnectAllWebSocket() {
        if (wsListener != null) {
            Log.v(TAG, "Disconnected from WebSocket")
            app.getKoin().get<MojioClient>().webSocket().removeListener(wsListener)
            wsListener = null
        }
    }

    private fun reconnectAllWebSocket() {
        disconnectAllWebSocket()
        sync(true)
    }

    /**
     * updateAll only matters on the websocket path; polling always fetches the full list.
     */
    private fun sync(updateAll: Boolean) {
        val ws = wsListener
        if (ws == null || !ws.connected) {
            // poll for data
            pollAll()
        } else {
            // write updated data to DB
            ws.sync(updateAll)
        }
    }

    private class SyncRunnable(parent: MojioUpdateService, writingFrequencyMs: Int) :
        Runnable {
        /**
         * Read on every run, so a later attach changes the interval from the next repost onward.
         */
        internal var writingFrequencyMs: Int = 0
            set(writingFrequencyMs) {
                field = writingFrequencyMs
            }
        private val parentRef: WeakReference<MojioUpdateService>

        init {
            this.parentRef = WeakReference(parent)
            this.writingFrequencyMs = writingFrequencyMs
        }

        override fun run() {
            val parent = parentRef.get()
            if (parent != null) {
                parent.sync(false)
                // The runnable reposts itself, which keeps the chain going until removeCallbacks
                // is called or the service is collected.
                parent.handler!!.postDelayed(this, writingFrequencyMs.toLong())
            }
        }
    }

    private class DelayedStopServiceRunnable(parent: MojioUpdateService) : Runnable {
        private val parentRef: WeakReference<MojioUpdateService>

        init {
            this.parentRef = WeakReference(parent)
        }

        /**
         * Runs only if no rebind cancelled it during the keep-alive delay.
         */
        override fun run() {
            val parent = parentRef.get()
            if (parent != null) {
                // no more re-bind
                parent.stopSelf()
            }
        }
    }

    private class MojiosCallback(parent: MojioUpdateService) :
        LoggingCallback<ListResponse<Mojio>>(
            parent.baseContext, TAG, false
        ) {

        private val parentRef: WeakReference<MojioUpdateService>

        init {
            this.parentRef = WeakReference(parent)
        }

        override fun onCallbackResponse(
            call: Call<ListResponse<Mojio>>,
            response: Response<ListResponse<Mojio>>,
        ) {
            val parent = parentRef.get()
            if (parent != null) {
                if (response.isSuccessful) {
                    // Without use_websocket no listener is created, so every tick polls again.
                    if (parent.useWebSocket) {
                        // set services to listen for changes
                        parent.connectAllToWebSocket(response.body()!!.data)
                    }
                } else {
                    // error response
                    parent.notifyListeners(
                        response.code()
                    )
                }
            }
        }

        override fun onCallbackFailure(call: Call<ListResponse<Mojio>>, t: Throwable) {
            val parent = parentRef.get()
            if (parent != null) {
                // network failure
                parent.notifyListeners(null)
            }
        }
    }

    private class MojioWsListener(
        val app: App,
        mojioList: List<Mojio>,
    ) : MojioWebSocketListener() {

        internal var connected = false
        /**
         * onResponse and sync both lock on this set, so an id added during a write is not lost by
         * the clear that follows.
         */
        internal var updatedMojioIds: MutableSet<String> = HashSet()
        /**
         * Holds the latest copy of each mojio by id, seeded from the poll and replaced by each
         * websocket message.
         */
        internal var mojioMap: MutableMap<String, Mojio> = ConcurrentHashMap()

        init {
            for (mojio in mojioList) {
                mojioMap.put(mojio.id, mojio)
            }
        }

        internal fun sync(updateAll: Boolean) {
            synchronized(updatedMojioIds) {
                if (updateAll) {
                    syncAll()
                } else {
                    syncIncremental()
                }
                // Cleared after writing, so two messages for the same id between ticks cause one
                // write of its newest copy.
                updatedMojioIds.clear()
            }
        }

        private fun syncIncremental() {
            if (!updatedMojioIds.isEmpty()) {
                Log.v(TAG, "Update only changed mojios in database")
                batchWrite(updatedMojioIds)
            }
        }

        private fun syncAll() {
            Log.v(TAG, "Update all mojios in database")
            batchWrite(mojioMap.keys)
        }

        private fun batchWrite(mojioIdList: Set<String>) {
            // map all to fleet list format
            val fleet = ArrayList<Mojio>()
            for (mojioId in mojioIdList) {
                val m = mojioMap[mojioId]
                // The !! relies on every id in the set also being a map key, which holds because
                // onResponse adds to both under the same lock.
                if (m!!.deleted) {
                    // Delete from cache
                    mojioMap.remove(mojioId)
                    // mojioMap is a ConcurrentHashMap, so removing while syncAll iterates its key
                    // set does not throw. Each deleted mojio is written on its own.
                    AsyncWriterTask(app, m).execute()
                } else {
                    // add to batch
                    fleet.add(m)
                }
            }
            // Batch update all
            if (fleet.isNotEmpty()) {
                // All remaining mojios go to the database in a single DataResponse write.
                val response = DataResponse<Mojio>()
                response.data = fleet
                AsyncWriterTask(app, response).execute()
            }
        }

        override fun onResponse(text: String) {
            // Each message is parsed as one Mojio JSON object, and it replaces the cached copy
            // with the same id.
            val mojio = app.getKoin().get<Gson>().fromJson(text, Mojio::class.java)
            // update cache
            synchronized(updatedMojioIds) {
                updatedMojioIds.add(mojio.id)
                mojioMap.put(mojio.id, mojio)
            }
        }

        override fun onConnected(headers: Map<String, List<String>?>) {
            // Setting this makes sync write from the cache instead of polling.
            connected = true
        }

        override fun onDisconnected() {
            // Once disconnected, sync goes back to REST polling.
            connected = false
        }

        override fun onError(e: Exception) {
            // An error is treated like a disconnect, so polling resumes.
            connected = false
        }
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // it is started again.
        return android.app.Service.START_NOT_STICKY
    }

    companion object {

        val TAG = MojioUpdateService::class.java.simpleName
    }

}
