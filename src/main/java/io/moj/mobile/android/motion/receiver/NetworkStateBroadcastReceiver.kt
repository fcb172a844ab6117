/*
 * The caller calls register, which drops any earlier registration, stores the listener and
 * subscribes to the system connectivity action and to each given local event. onReceive turns the
 * action into available or unavailable and calls the listener. unregister clears the listener and
 * undoes both subscriptions, and it must get a context that can unregister what register
 * registered.
 */
package io.moj.mobile.android.motion.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import io.moj.mobile.android.motion.event.LocalEvent
import io.moj.mobile.android.motion.event.LocalEventManager

/**
 * Tells a listener when the device gains or loses its internet connection: from the system's
 * connectivity broadcasts and from the given local events (INTERNET_AVAILABLE or
 * INTERNET_UNAVAILABLE sent by the app itself).
 */
class NetworkStateBroadcastReceiver : BroadcastReceiver() {

    interface Listener {
        fun onInternetAvailable()
        fun onInternetUnavailable()
    }

    private var listener: Listener? = null
    /**
     * unregisterReceiver throws for a receiver that is not registered, so this flag turns an
     * unregister that comes twice, or before any register, into a no-op.
     */
    private var registered = false

    @Suppress("DEPRECATION")
    fun register(listener: Listener, context: Context, vararg events: LocalEvent) {
        // This makes a repeated register safe: the receiver is never registered twice.
        unregister(context)
        this.listener = listener
        context.registerReceiver(this, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        events.forEach { LocalEventManager.register(context, this, it) }
        registered = true
    }

    fun unregister(context: Context) {
        listener = null
        if (registered) {
            registered = false
            context.unregisterReceiver(this)
            LocalEventManager.unregister(context, this)
        }
    }

    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent?) {
        // Broadcasts still in flight after unregister find no listener and are dropped.
        val listener = listener ?: return
        val available = when (intent?.action) {
            // The system broadcast doesn't say which way the connection went, so the current state
            // is read.
            ConnectivityManager.CONNECTIVITY_ACTION -> isConnected(context)
            LocalEvent.INTERNET_AVAILABLE.action -> true
            LocalEvent.INTERNET_UNAVAILABLE.action -> false
            else -> return
        }
        if (available) listener.onInternetAvailable() else listener.onInternetUnavailable()
    }

    @Suppress("DEPRECATION")
    private fun isConnected(context: Context): Boolean {
        // With the cast as?, a missing service counts as offline.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
