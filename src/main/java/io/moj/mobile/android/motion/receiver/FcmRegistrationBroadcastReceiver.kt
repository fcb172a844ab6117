/*
 * Passes local FCM registration success and failure broadcasts on to a single listener. register
 * stores the listener and subscribes this receiver to both events through LocalEventManager.
 * onReceive then calls the listener method that matches the intent's action. unregister clears the
 * listener before unsubscribing, so any late broadcast is ignored.
 */
package io.moj.mobile.android.motion.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import io.moj.mobile.android.motion.event.LocalEvent
import io.moj.mobile.android.motion.event.LocalEventManager

class FcmRegistrationBroadcastReceiver : BroadcastReceiver() {

    private var listener: Listener? = null

    override fun onReceive(context: Context, intent: Intent?) {
        // Broadcasts that arrive with no listener, a null intent or a null action are dropped.
        // Actions other than the two registration events fall through the when without effect.
        if (listener != null && intent != null && intent.action != null) {
            when {
                intent.action == LocalEvent.FCM_REGISTRATION_SUCCESS.action -> { listener!!.onFcmRegistrationSuccess() }
                intent.action == LocalEvent.FCM_REGISTRATION_FAILURE.action -> { listener!!.onFcmRegistrationFailure() }
            }
        }
    }

    fun register(listener: Listener, context: Context) {
        this.listener = listener
        LocalEventManager.register(context, this, LocalEvent.FCM_REGISTRATION_SUCCESS)
        LocalEventManager.register(context, this, LocalEvent.FCM_REGISTRATION_FAILURE)
    }

    fun unregister(context: Context) {
        listener = null
        LocalEventManager.unregister(context, this)
    }

    interface Listener {
        fun onFcmRegistrationSuccess()
        fun onFcmRegistrationFailure()
    }
}
