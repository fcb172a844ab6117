package io.moj.mobile.android.motion.event

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Sends and receives [LocalEvent]s as local broadcasts: they never leave the app's process.
 */
object LocalEventManager {

    fun broadcast(context: Context, event: LocalEvent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(event.action))
    }

    /** A receiver may be registered for several events, one call each. */
    fun register(context: Context, receiver: BroadcastReceiver, event: LocalEvent) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, IntentFilter(event.action))
    }

    /** Removes the receiver from every event it was registered for. */
    fun unregister(context: Context, receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    }
}
