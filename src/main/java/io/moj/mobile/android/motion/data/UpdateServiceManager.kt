package io.moj.mobile.android.motion.data

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import io.moj.java.sdk.logging.Log
import io.moj.mobile.android.motion.service.shared.GenericBinder
import io.moj.mobile.android.motion.service.update.MojioUpdateService
import io.moj.mobile.android.motion.service.update.UpdateServiceInterface
import io.moj.mobile.android.motion.service.update.VehicleUpdateService
import java.util.LinkedHashMap

/**
 * Runs the update services that keep the stored vehicles and Mojios fresh while the app is in the
 * foreground. [start] starts and binds both services, [stop] unbinds them (they stop themselves
 * after a keep-alive delay). Activities attach to a service to have it sync periodically while
 * they are shown; an attach made before the service is bound is applied once it is.
 */
class UpdateServiceManager(context: Context) {

    private val context: Context = context.applicationContext

    private val vehicleConnection = UpdateServiceConnection(VehicleUpdateService::class.java)
    private val mojioConnection = UpdateServiceConnection(MojioUpdateService::class.java)

    fun start() {
        vehicleConnection.start()
        mojioConnection.start()
    }

    fun stop() {
        vehicleConnection.stop()
        mojioConnection.stop()
    }

    /**
     * Reconnects both services and syncs everything again, e.g. after the user changed.
     */
    fun restart() {
        vehicleConnection.service?.restart()
        mojioConnection.service?.restart()
    }

    /**
     * Attaches the activity to both services at the default frequency; [pushAllNotifications]
     * syncs everything at once as well.
     */
    fun attachAll(activity: Activity, pushAllNotifications: Boolean = false) {
        attachVehicleListener(activity, DEFAULT_FREQUENCY_MS, pushAllNotifications)
        attachMojioListener(activity, DEFAULT_FREQUENCY_MS, pushAllNotifications)
    }

    fun attachVehicleListener(activity: Activity, writingFrequencyMs: Int, updateNow: Boolean) {
        vehicleConnection.attach(activity, writingFrequencyMs, updateNow)
    }

    fun attachMojioListener(activity: Activity, writingFrequencyMs: Int, updateNow: Boolean) {
        mojioConnection.attach(activity, writingFrequencyMs, updateNow)
    }

    fun detachAll(activity: Activity) {
        vehicleConnection.detach(activity)
        mojioConnection.detach(activity)
    }

    private inner class UpdateServiceConnection(private val serviceClass: Class<out Service>) : ServiceConnection {

        var service: UpdateServiceInterface? = null
            private set
        private var bound = false
        private val pending = LinkedHashMap<Activity, Attachment>()

        /**
         * Throws IllegalStateException when the app may not start services (in the background).
         */
        fun start() {
            val intent = Intent(context, serviceClass)
            context.startService(intent)
            if (!bound) {
                bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE)
            }
        }

        fun stop() {
            if (bound) {
                context.unbindService(this)
                bound = false
            }
            service = null
        }

        fun attach(activity: Activity, writingFrequencyMs: Int, updateNow: Boolean) {
            val current = service
            if (current != null) {
                current.attach(activity, writingFrequencyMs, updateNow)
            } else {
                pending[activity] = Attachment(writingFrequencyMs, updateNow)
            }
        }

        fun detach(activity: Activity) {
            pending.remove(activity)
            service?.detach(activity)
        }

        /**
         * A host that binds no real service (Robolectric unless robolectric.bindRealServices is
         * set) connects with a null name and binder; the attachments then stay pending.
         */
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val connected = (binder as? GenericBinder<*>)?.service as? UpdateServiceInterface
            if (connected == null) {
                Log.w(TAG, "Unexpected binder from " + name?.className)
                return
            }
            service = connected
            pending.forEach { (activity, attachment) ->
                connected.attach(activity, attachment.writingFrequencyMs, attachment.updateNow)
            }
            pending.clear()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    private class Attachment(val writingFrequencyMs: Int, val updateNow: Boolean)

    companion object {
        private val TAG = UpdateServiceManager::class.java.simpleName

        /**
         * How often an attached service syncs when the activity doesn't say.
         */
        const val DEFAULT_FREQUENCY_MS = 60_000
    }
}
