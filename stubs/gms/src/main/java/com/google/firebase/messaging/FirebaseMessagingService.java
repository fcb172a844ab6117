// Stands in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging), whose
// pushes come from Google's push servers through the device's Play services app, which this host
// lacks. A plain Service: a run delivers a push the way the host would, by starting the app's
// service with an intent of action "com.google.android.c2dm.intent.RECEIVE" (or
// "com.google.firebase.MESSAGING_EVENT") whose extras are the message (see RemoteMessage), or a new
// token with action "com.google.firebase.messaging.NEW_TOKEN" and extra "token"; or it calls
// onMessageReceived / onNewToken on the service directly.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/** Receives push messages and token changes. */
public class FirebaseMessagingService extends Service {
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_TOKEN = "token";

    public FirebaseMessagingService() {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    public void onDeletedMessages() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_NEW_TOKEN.equals(action)) {
                onNewToken(intent.getStringExtra(EXTRA_TOKEN));
            } else if (ACTION_RECEIVE.equals(action) || ACTION_MESSAGING_EVENT.equals(action)) {
                Bundle extras = intent.getExtras();
                if ("deleted_messages".equals(extras == null ? null : extras.getString("message_type"))) {
                    onDeletedMessages();
                } else {
                    onMessageReceived(new RemoteMessage(extras));
                }
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
