/*
 * Fetches a Firebase Cloud Messaging token on a background worker, saves it in the FCM_INSTANCE_ID
 * preference and broadcasts a local success or failure event. onStartCommand first moves the
 * service to the foreground. It then lets the IntentService base class queue the intent, and the
 * base class later runs onHandleIntent on its worker thread. When analytics are enabled, a second
 * token for the Intercom sender id is requested and sent to Intercom. Any IOException clears the
 * saved id.
 */
package io.moj.mobile.android.motion.service.fcm

import android.app.IntentService
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.os.RemoteException
import com.google.firebase.iid.FirebaseInstanceId
import io.intercom.android.sdk.push.IntercomPushClient
import io.moj.java.sdk.logging.Log
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.event.LocalEvent
import io.moj.mobile.android.motion.event.LocalEventManager
import io.moj.mobile.android.motion.util.NotificationUtils
import java.io.IOException

class FcmRegistrationService(
) : IntentService(TAG) {

    /**
     * The service notification is shown via startForeground before the base class queues the
     * intent, so the whole token request runs while the service is in the foreground.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val context = applicationContext
        val notification: Notification = NotificationUtils.buildServiceNotification(context)
        try {
            startForeground(NOTIFICATION_ID, notification)
        } catch (e: RemoteException) {
            Log.e(TAG, "ERROR!! - " + e.message)
        }

        return super.onStartCommand(intent, flags, startId)

    }

    override fun onHandleIntent(intent: Intent?) {
        try {
            val instanceId = FirebaseInstanceId.getInstance()
            var token = instanceId.getToken(getString(R.string.gcm_sender_id), "FCM")

            // A null token, or one starting with "Error", is turned into an IOException so it
            // takes the same failure path as a real I/O error.
            if (token == null || token.startsWith("Error")) {
                throw IOException(token)
            }

            Log.d(TAG, "Got FCM InstanceID: $token")
            Preference.FCM_INSTANCE_ID.setValue(this, token)

            // Register for Intercom push
            if (resources.getBoolean(R.bool.analytics_enabled)) {
                token = FirebaseInstanceId.getInstance()
                        .getToken(getString(R.string.intercom_fcm_sender_id), "FCM")
                // A bad Intercom token is skipped without throwing, so the earlier FCM token stays
                // saved and success is still broadcast.
                if (token != null && !token.startsWith("Error")) {
                    IntercomPushClient().sendTokenToIntercom(application, token)
                }
            }

            LocalEventManager.broadcast(this, LocalEvent.FCM_REGISTRATION_SUCCESS)
        } catch (e: IOException) {
            Log.e(TAG, "Error getting new FCM token", e)
            // On failure the saved id is reset to null, so a token from an earlier run does not
            // stay behind.
            Preference.FCM_INSTANCE_ID.setValue(this, null)
            LocalEventManager.broadcast(this, LocalEvent.FCM_REGISTRATION_FAILURE)
        }

    }

    companion object {
        private val TAG = FcmRegistrationService::class.java.simpleName
        private const val NOTIFICATION_ID = 999

        fun newIntent(context: Context): Intent {
            return Intent(context, FcmRegistrationService::class.java)
        }
    }

}
