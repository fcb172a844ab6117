/*
 * Keeps reusable objects made by a Factory and hands them out wrapped in numbered PoolReferences.
 * checkout takes the oldest idle reference, or creates a new object with the next id when none is
 * idle, records it as checked out and calls onCheckout. checkin reverses this, calling onCheckin
 * before the reference becomes idle again. The idle deque and the checked-out map are guarded by
 * separate locks. No object is ever removed, so the pool only grows.
 */
package io.moj.mobile.android.motion.data.util;

import android.util.SparseArray;

import io.moj.java.sdk.logging.Log;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicInteger;

public class ObjectPool<T> {

    private static final String TAG = ObjectPool.class.getSimpleName();

    private final Deque<PoolReference<T>> checkedIn;
    private final SparseArray<PoolReference<T>> checkedOut;
    /**
     * Source of ids, starting at 0 and unique within this pool; the ids key the checked-out map.
     */
    private final AtomicInteger refCounter;
    private final Factory<T> factory;

    public ObjectPool(Factory<T> factory) {
        this.checkedIn = new ArrayDeque<>();
        this.checkedOut = new SparseArray<>();
        this.refCounter = new AtomicInteger(0);
        this.factory = factory;
    }

    public PoolReference<T> checkout() {
        PoolReference<T> ref;

        synchronized (this.checkedIn) {
            // poll takes from the head and checkin adds to the tail, so idle objects are reused
            // oldest first.
            ref = this.checkedIn.poll();
        }

        if (ref == null) {
            ref = new PoolReference<T>(refCounter.getAndIncrement(), this.factory.onCreate());
        }

        synchronized (this.checkedOut) {
            this.checkedOut.put(ref.getId(), ref);
        }

        // Runs outside both locks, after the reference has been registered as checked out.
        factory.onCheckout(ref.getValue());

        return ref;
    }

    public void checkin(PoolReference<T> ref) {
        synchronized (this.checkedOut) {
            // A reference that is not in the map, such as one already checked in, is logged and
            // ignored, so onCheckin runs once per checkout.
            if (this.checkedOut.get(ref.getId()) == null) {
                Log.w(TAG, "Tried checking in reference " + ref.getId() + " that is not checked out");
                return;
            }

            this.checkedOut.remove(ref.getId());
        }

        factory.onCheckin(ref.getValue());

        synchronized (this.checkedIn) {
            this.checkedIn.add(ref);
        }
    }

    public int size() {
        return this.checkedIn.size() + this.checkedOut.size();
    }

    public int getCheckedInSize() {
        return this.checkedIn.size();
    }

    public int getCheckedOutSize() {
        return this.checkedOut.size();
    }

    public static class PoolReference<U> {
        private final int id;
        private final U value;

        public PoolReference(int id, U value) {
            this.id = id;
            this.value = value;
        }

        public int getId() {
            return id;
        }

        public U getValue() {
            return value;
        }
    }

    public interface Factory<T> {
        T onCreate();
        void onCheckout(T object);
        void onCheckin(T object);
    }
}
