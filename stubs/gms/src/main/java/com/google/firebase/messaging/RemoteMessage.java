// Stands in for com.google.firebase.messaging.RemoteMessage (firebase-messaging), whose messages come
// from Google's push servers, which this host lacks. A plain message made from the extras of a push
// intent (as the real class is: "from", "google.message_id", "google.sent_time", the rest is data)
// or with Builder, so that a run can deliver a push to the app's FirebaseMessagingService.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A push message. */
public final class RemoteMessage {
    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public String getTo() {
        return bundle.getString("google.to");
    }

    public String getMessageId() {
        String id = bundle.getString("google.message_id");
        return id != null ? id : bundle.getString("message_id");
    }

    /** When the message was sent, in milliseconds since the epoch; 0 if unknown. */
    public long getSentTime() {
        Object sent = bundle.get("google.sent_time");
        if (sent instanceof Long) return (Long) sent;
        if (sent instanceof String) {
            try {
                return Long.parseLong((String) sent);
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }

    /** The message's data: every string extra other than the Google/GCM keys. */
    public Map<String, String> getData() {
        if (data == null) {
            Map<String, String> map = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (!(value instanceof String)) continue;
                if (key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from")
                        || key.equals("message_type") || key.equals("collapse_key") || key.equals("message_id")) {
                    continue;
                }
                map.put(key, (String) value);
            }
            data = Collections.unmodifiableMap(map);
        }
        return data;
    }

    /** Stand-in helper (not in Firebase): the extras this message was made from. */
    public Bundle toBundle() {
        return new Bundle(bundle);
    }

    @Override
    public String toString() {
        return "RemoteMessage{from=" + getFrom() + ", messageId=" + getMessageId() + ", data=" + getData() + "}";
    }

    /** Builds a message addressed to "to" (the real use is upstream; a run uses it to make pushes). */
    public static final class Builder {
        private final Bundle bundle = new Bundle();
        private final Map<String, String> data = new HashMap<>();

        public Builder(String to) {
            if (to == null || to.isEmpty()) throw new IllegalArgumentException("Invalid to: " + to);
            bundle.putString("google.to", to);
        }

        public Builder setMessageId(String messageId) {
            bundle.putString("google.message_id", messageId);
            return this;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public Builder setData(Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        public Builder clearData() {
            data.clear();
            return this;
        }

        /** Stand-in helper (not in Firebase): the sender, as getFrom() reports it. */
        public Builder setFrom(String from) {
            bundle.putString("from", from);
            return this;
        }

        /** Stand-in helper (not in Firebase): when it was sent, in milliseconds since the epoch. */
        public Builder setSentTime(long sentTime) {
            bundle.putLong("google.sent_time", sentTime);
            return this;
        }

        public RemoteMessage build() {
            Bundle out = new Bundle(bundle);
            for (Map.Entry<String, String> entry : data.entrySet()) {
                out.putString(entry.getKey(), entry.getValue());
            }
            return new RemoteMessage(out);
        }
    }
}
