// Stands in for the io.moj.java.sdk SDK, which no registry serves.
package io.moj.java.sdk.model.push;

/**
 * A push subscription: what to watch (Type), where to send (Transport), when (Timing) and at most
 * how often (Throttle, millis between two messages; 0 sends every one).
 */
public class Observer {
    private String Key;
    private Type Type;
    private Transport Transport;
    private Timing Timing;
    private Long Throttle;

    private Observer() {
    }

    /** What an observer watches. */
    public enum Type {
        ACTIVITY
    }

    /** Builds an Observer. */
    public static class Builder {
        private final String key;
        private Type type;
        private Transport transport;
        private Timing timing;
        private long throttle;

        public Builder(String key) {
            this.key = key;
        }

        public Builder type(Type type) {
            this.type = type;
            return this;
        }

        public Builder transport(Transport transport) {
            this.transport = transport;
            return this;
        }

        public Builder timing(Timing timing) {
            this.timing = timing;
            return this;
        }

        /** Least time between two messages. */
        public Builder throttle(int days, int hours, int minutes, int seconds) {
            this.throttle = ((((days * 24L) + hours) * 60L + minutes) * 60L + seconds) * 1000L;
            return this;
        }

        public Observer build() {
            Observer observer = new Observer();
            observer.Key = key;
            observer.Type = type;
            observer.Transport = transport;
            observer.Timing = timing;
            observer.Throttle = throttle;
            return observer;
        }
    }
}
