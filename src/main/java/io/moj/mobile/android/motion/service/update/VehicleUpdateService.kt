/*
 * A bound Android service that keeps locally stored vehicle data current, either by polling the
 * REST API or, when enabled, by listening on a WebSocket. Activities call attach to start a
 * repeating sync on a main-looper Handler and detach to cancel it, and attached activities that
 * implement NetworkErrorListener are told about request failures. A poll fetches vehicles, then
 * VehiclesCallback may open a WebSocket listener seeded with that list and queues a trip request
 * for each vehicle with a current trip. While that listener reports connected, syncs write its
 * buffered changes through AsyncWriterTask instead of polling. After the last client unbinds, the
 * service stops itself after a keep-alive delay unless a client rebinds first.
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
import io.moj.java.sdk.Resource
import io.moj.java.sdk.logging.Log
import io.moj.java.sdk.model.Vehicle
import io.moj.java.sdk.model.response.DataResponse
import io.moj.java.sdk.model.response.ListResponse
import io.moj.java.sdk.websocket.MojioWebSocketListener
import io.moj.mobile.android.motion.App
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.AsyncWriterTask
import io.moj.mobile.android.motion.data.MojioClient
import io.moj.mobile.android.motion.data.callback.DataPersistingCallback
import io.moj.mobile.android.motion.data.callback.GetVehiclesDataPersistingCallback
import io.moj.mobile.android.motion.data.callback.LoggingCallback
import io.moj.mobile.android.motion.data.callback.StorageUpdateDataPersistingCallback
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.service.shared.GenericBinder
import io.moj.mobile.android.motion.service.shared.NetworkErrorListener

import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap

import org.koin.android.ext.android.getKoin

import retrofit2.Call
import retrofit2.Response

class VehicleUpdateService : Service(), UpdateServiceInterface {
    lateinit var app: App

    private val binder = GenericBinder(this)
    /**
     * Created in onCreate and set to null in onDestroy, so every `!!` use assumes the call happens
     * between those two.
     */
    private var handler: Handler? = null
    private var syncRunnable: SyncRunnable? = null
    private var delayedStopServiceRunnable: DelayedStopServiceRunnable? = null
    private var listeners: MutableSet<NetworkErrorListener>? = null
    /**
     * Non-null only from connectAllToWebSocket until disconnectAllWebSocket; sync checks both this
     * field and its connected flag to choose between socket writes and polling.
     */
    private var wsListener: VehicleWsListener? = null

    /**
     * When false, poll results never open a socket, so wsListener stays null and every sync polls.
     */
    private var useWebSocket: Boolean = false

    companion object {
        val TAG: String = VehicleUpdateService::class.java.simpleName
    }

    /**
     * Calling detach first removes any pending SyncRunnable post, so attaching again never stacks
     * two repeating chains. There is a single shared runnable, so the latest attach sets the
     * period for all clients. Example: attach(activity, 5000, false) runs the first sync after
     * 5000 ms and then every 5000 ms.
     */
    override fun attach(activity: Activity, writingFrequencyMs: Int, updateNow: Boolean) {
        detach(activity)
        syncRunnable!!.writingFrequencyMs = writingFrequencyMs
        handler!!.postDelayed(syncRunnable, writingFrequencyMs.toLong())

        if (updateNow) {
            syncVehicleStorage()
            sync(true)
        }

        if (activity is NetworkErrorListener) {
            listeners!!.add(activity)
        }
    }

    override fun detach(activity: Activity) {
        handler!!.removeCallbacks(syncRunnable)

        if (activity is NetworkErrorListener) {
            listeners!!.remove(activity)
        }
    }

    /**
     * With wsListener cleared, sync(true) falls through to pollAll, which opens a new socket
     * listener if use_websocket is set.
     */
    override fun restart() {
        reconnectAllWebSocket()
    }

    override fun onCreate() {
        super.onCreate()
        app = applicationContext as App

        useWebSocket = resources.getBoolean(R.bool.use_websocket)

        handler = Handler(Looper.getMainLooper())
        // The period starts at Integer.MAX_VALUE; attach overwrites it before the runnable is ever
        // posted.
        syncRunnable = SyncRunnable(this, Integer.MAX_VALUE)
        delayedStopServiceRunnable = DelayedStopServiceRunnable(this)
        listeners = HashSet()

        Log.v(TAG, "Service started")
    }

    /**
     * Both the socket listener and the pending sync post are removed before the handler reference
     * is dropped.
     */
    override fun onDestroy() {
        super.onDestroy()
        disconnectAllWebSocket()
        handler!!.removeCallbacks(syncRunnable)
        handler = null
        listeners!!.clear()

        Log.v(TAG, "Service stopped")
    }

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    override fun onRebind(intent: Intent) {
        // Cancel the delayed service stop when activity comes back to foreground
        handler!!.removeCallbacks(delayedStopServiceRunnable)
    }

    override fun onUnbind(intent: Intent): Boolean {
        // When all activities unbounds from the service, stop the service after specified milliseconds
        handler!!.postDelayed(delayedStopServiceRunnable,
                resources.getInteger(R.integer.service_keep_alive_in_background_ms).toLong())
        // Returning true makes the system call onRebind when a client binds again, and that call
        // cancels the pending stop.
        return true
    }

    /**
     * A null code means the request failed without an HTTP response, as passed by
     * VehiclesCallback.onCallbackFailure.
     */
    internal fun notifyListeners(responseCode: Int?) {
        for (listener in listeners!!) {
            listener.onUpdateError(responseCode)
        }
    }

    private fun pollAll() {
        Log.v(TAG, "Polling for all vehicles")
        val callback = GetVehiclesDataPersistingCallback(
                baseContext, app, VehiclesCallback(this, app))

        // The request is capped at R.integer.vehicles_to_sync vehicles through the query's top
        // value.
        val query = Query().top(resources.getInteger(R.integer.vehicles_to_sync))

        app.getKoin().rootScope
                .get<MojioClient>(MojioClient::class, null, null)
                .rest().getVehicles(query).enqueue(callback)
    }

    /**
     * Any earlier listener is removed first, so at most one listener is registered. The new one is
     * seeded with the polled vehicles so later socket messages replace entries by id.
     */
    private fun connectAllToWebSocket(vehicleList: List<Vehicle>) {
        disconnectAllWebSocket()
        this.wsListener = VehicleWsListener(app, vehicleList)

        try {
            Log.v(TAG, "Connecting to WebSocket")
            app.getKoin().rootScope
                    .get<MojioClient>(MojioClient::class, null, null)
                    .webSocket().getVehicles(wsListener)
        } catch (e: IOException) {
            // Only logged: wsListener stays set but not connected, so the next sync polls again.
            Log.e(TAG, e.message)
        }

    }

    private fun disconnectAllWebSocket() {
        if (wsListener != null) {
            Log.v(TAG, "Disconnected from WebSocket")
            app.getKoin().rootScope
                    .get<MojioClient>(MojioClient::class, null, null)
                    .webSocket().removeListener(wsListener)
            wsListener = null
        }
    }

    private fun reconnectAllWebSocket() {
        disconnectAllWebSocket()
        sync(true)
    }

    /**
     * Trip requests are issued for the changed ids before wsListener.sync takes them out of the
     * set. updateAll only affects the socket path; a missing or disconnected listener always leads
     * to a full poll.
     */
    private fun sync(updateAll: Boolean) {
        if (wsListener != null && wsListener!!.connected) {
            for (vehicleId in wsListener!!.updatedVehicleIds) {
                val vehicle = wsListener!!.vehicleMap[vehicleId]

                if (vehicle!!.currentTrip != null) {
                    val tripCallback = app.getKoin().rootScope
                            .get<MojioClient>(MojioClient::class, null, null)
                            .restV3!!.getVehicleTrip(vehicle.currentTrip)

                    tripCallback.enqueue(DataPersistingCallback(app, TAG, "GetVehicleTrip"))
                }
            }

            wsListener!!.sync(updateAll)
        } else {
            pollAll()
        }
    }

    private fun syncVehicleStorage() {
        val userId = Preference.PRIMARY_USER.getValue(this)

        // Storage is fetched only when a primary user is saved; the value read is that user's
        // "Motion.Vehicles" entry.
        if (userId != null) {
            val storageCallback = app.getKoin().rootScope
                    .get<MojioClient>(MojioClient::class, null, null)
                    .storage().getStorageValue(Resource.USER.path, userId, "Motion.Vehicles")

            storageCallback.enqueue(
                    StorageUpdateDataPersistingCallback(app, "Motion.Vehicles"))
        }
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // The system does not recreate the service after killing it; its lifetime depends on
        // clients binding.
        return Service.START_NOT_STICKY
    }

    /**
     * Holds the service weakly so a pending post does not keep it reachable. Each run reposts
     * itself with the current period, so it repeats until removeCallbacks runs or the service is
     * collected.
     */
    private class SyncRunnable internal constructor(parent: VehicleUpdateService, internal var writingFrequencyMs: Int) : Runnable {
        private val parentRef: WeakReference<VehicleUpdateService>

        init {
            this.parentRef = WeakReference(parent)
        }

        override fun run() {
            val parent = parentRef.get()

            if (parent != null) {
                parent.sync(false)
                parent.handler!!.postDelayed(this, writingFrequencyMs.toLong())
            }
        }
    }

    /**
     * Posted by onUnbind with the keep-alive delay and cancelled by onRebind.
     */
    private class DelayedStopServiceRunnable internal constructor(parent: VehicleUpdateService) : Runnable {
        private val parentRef: WeakReference<VehicleUpdateService>

        init {
            this.parentRef = WeakReference(parent)
        }

        override fun run() {
            val parent = parentRef.get()

            if (parent != null) {
                parent.stopSelf()
            }
        }
    }

    /**
     * On success it connects the socket (if enabled) before queuing trip requests. An HTTP error
     * passes its status code to listeners, and a transport failure passes null.
     */
    private class VehiclesCallback internal constructor(parent: VehicleUpdateService, val app: App) :
            LoggingCallback<ListResponse<Vehicle>>(app, TAG, false) {

        private val parentRef: WeakReference<VehicleUpdateService>

        init {
            this.parentRef = WeakReference(parent)
        }

        override fun onCallbackResponse(call: Call<ListResponse<Vehicle>>, response: Response<ListResponse<Vehicle>>) {
            val parent = parentRef.get()

            if (parent != null) {
                if (response.isSuccessful) {
                    if (parent.useWebSocket) {
                        parent.connectAllToWebSocket(response.body()!!.data)
                    }

                    for (vehicle in response.body()!!.data) {
                        // Get current trip
                        if (vehicle.currentTrip != null) {
                            val tripCallback = app.getKoin().rootScope
                                    .get<MojioClient>(MojioClient::class, null, null)
                                    .restV3!!.getVehicleTrip(vehicle.currentTrip)

                            tripCallback.enqueue(DataPersistingCallback(app, TAG, "GetVehicleTrip"))
                        }
                    }
                } else {
                    parent.notifyListeners(response.code())
                }
            }
        }

        override fun onCallbackFailure(call: Call<ListResponse<Vehicle>>, t: Throwable) {
            val parent = parentRef.get()

            if (parent != null) {
                parent.notifyListeners(null)
            }
        }
    }

    /**
     * vehicleMap holds the latest copy of each vehicle by id, and updatedVehicleIds holds the ids
     * changed since the last write. Both are concurrent collections, so onResponse can add entries
     * while a sync iterates them.
     */
    private class VehicleWsListener(private val app: App, vehicleList: List<Vehicle>) : MojioWebSocketListener() {
        internal var updatedVehicleIds: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
        internal var vehicleMap: MutableMap<String, Vehicle> = ConcurrentHashMap()
        internal var connected = false

        init {
            for (vehicle in vehicleList) {
                vehicleMap[vehicle.id] = vehicle
            }
        }

        /**
         * The changed ids are taken out of the set before either mode writes, and a full sync also
         * covers those ids.
         */
        internal fun sync(updateAll: Boolean) {
            if (updateAll) {
                syncAll()
            } else {
                syncIncremental()
            }
        }

        private fun syncIncremental() {
            if (!updatedVehicleIds.isEmpty()) {
                Log.v(TAG, "Update only changed vehicles in database")
                // Only the copied ids are removed, so an id that arrives after the copy stays for
                // the next run. Each vehicle is read from the map at write time, so it carries its
                // newest version.
                val pendingIds = HashSet(updatedVehicleIds)
                updatedVehicleIds.removeAll(pendingIds)
                batchWrite(pendingIds)
            }
        }

        private fun syncAll() {
            Log.v(TAG, "Update all vehicles in database")
            updatedVehicleIds.clear()
            // The keys view is live, so vehicles added by onResponse during the loop may also be
            // written.
            batchWrite(vehicleMap.keys)
        }

        /**
         * Example: for ids {a, b, c} where b is flagged deleted, b is dropped from the map and
         * written by its own task, and a and c go out together in one DataResponse. An empty set
         * starts no task.
         */
        private fun batchWrite(vehicleIdList: Set<String>) {
            val updatedVehicles = ArrayList<Vehicle>()

            for (vehicleId in vehicleIdList) {
                val vehicle = vehicleMap[vehicleId]

                if (vehicle!!.deleted) {
                    vehicleMap.remove(vehicleId)
                    val task = AsyncWriterTask(app, vehicle)
                    task.execute()
                } else {
                    updatedVehicles.add(vehicle)
                }
            }

            if (updatedVehicles.isNotEmpty()) {
                val dataResponse = DataResponse<Vehicle>()
                dataResponse.data = updatedVehicles

                val task = AsyncWriterTask(app, dataResponse)
                task.execute()
            }
        }

        /**
         * Each message is parsed as a whole Vehicle and replaces the stored entry. Nothing is
         * written until the next sync.
         */
        override fun onResponse(text: String) {
            val vehicle = app.getKoin().rootScope
                    .get<Gson>(Gson::class, null, null)
                    .fromJson(text, Vehicle::class.java)

            vehicleMap[vehicle.id] = vehicle
            updatedVehicleIds.add(vehicle.id)
        }

        override fun onConnected(headers: Map<String, List<String>>) {
            connected = true
        }

        override fun onDisconnected() {
            connected = false
        }

        /**
         * An error is treated like a disconnect, so the next sync polls, and that poll replaces
         * this listener when use_websocket is set.
         */
        override fun onError(e: Exception) {
            connected = false
        }
    }
}
