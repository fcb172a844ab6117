// Stands in for com.google.android.gms.tasks.Task (play-services-tasks), part of the Play services
// client libraries, which need the device's Play services app that this host lacks. A result that
// comes later: completed through TaskCompletionSource from any thread; listeners are called on the
// main thread (posted), also when added after completion, as the real Task does by default.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** An asynchronous result. */
public class Task<TResult> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();
    private final List<Runnable> listeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    Task() {
    }

    public boolean isComplete() {
        synchronized (lock) {
            return complete;
        }
    }

    public boolean isSuccessful() {
        synchronized (lock) {
            return complete && exception == null;
        }
    }

    public boolean isCanceled() {
        return false;
    }

    /** The result; throws RuntimeExecutionException if the task failed, IllegalStateException if not done. */
    public TResult getResult() {
        synchronized (lock) {
            if (!complete) throw new IllegalStateException("Task is not yet complete");
            if (exception != null) throw new RuntimeExecutionException(exception);
            return result;
        }
    }

    /** The result; throws the failure itself if it is an exceptionType. */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        synchronized (lock) {
            if (!complete) throw new IllegalStateException("Task is not yet complete");
            if (exception != null) {
                if (exceptionType.isInstance(exception)) throw exceptionType.cast(exception);
                throw new RuntimeExecutionException(exception);
            }
            return result;
        }
    }

    public Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        addListener(() -> listener.onComplete(this));
        return this;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        addListener(() -> {
            if (isSuccessful()) listener.onSuccess(result);
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        addListener(() -> {
            Exception e = getException();
            if (e != null) listener.onFailure(e);
        });
        return this;
    }

    private void addListener(Runnable listener) {
        synchronized (lock) {
            if (!complete) {
                listeners.add(listener);
                return;
            }
        }
        mainHandler.post(listener);
    }

    boolean complete(TResult value, Exception failure) {
        List<Runnable> toRun;
        synchronized (lock) {
            if (complete) return false;
            complete = true;
            result = value;
            exception = failure;
            toRun = new ArrayList<>(listeners);
            listeners.clear();
            lock.notifyAll();
        }
        for (Runnable listener : toRun) {
            mainHandler.post(listener);
        }
        return true;
    }

    /** Waits until complete; false when the timeout passed first. */
    boolean awaitCompletion(long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (lock) {
            while (!complete) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return false;
                lock.wait(left);
            }
            return true;
        }
    }
}
