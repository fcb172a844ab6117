// Stands in for com.google.firebase.iid.FirebaseInstanceId (firebase-iid), whose tokens come from
// Google's push servers, which this host lacks. The token is made on this machine: a random UUID,
// the same for the whole process (and for every sender id), so that the app can register it with
// its backend and a run can deliver pushes to FcmMessagingService itself.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

/** Hands out this app instance's push token. */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final String ID = UUID.randomUUID().toString();
    private static final String TOKEN = "stand-in-fcm-" + UUID.randomUUID();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The token for a sender id and scope ("FCM"); the same token every time in this process. */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) throw new IOException("INVALID_PARAMETERS");
        return TOKEN;
    }

    /** The token for the default sender; the same as getToken(senderId, scope). */
    public String getToken() {
        return TOKEN;
    }

    public String getId() {
        return ID;
    }
}
