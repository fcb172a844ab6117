// Stands in for com.google.android.gms.tasks.Tasks (play-services-tasks), part of the Play services
// client libraries, which need the device's Play services app that this host lacks. Blocking waits
// for a Task from a background thread (the app's Places lookups run on the IO dispatcher).
package com.google.android.gms.tasks;

import android.os.Looper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Helpers for Tasks. */
public final class Tasks {
    private Tasks() {
    }

    /** Blocks until task completes; its failure comes as ExecutionException. Not on the main thread. */
    public static <TResult> TResult await(Task<TResult> task) throws ExecutionException, InterruptedException {
        checkNotMainThread();
        task.awaitCompletion(Long.MAX_VALUE / 2);
        return resultOf(task);
    }

    public static <TResult> TResult await(Task<TResult> task, long timeout, TimeUnit unit)
            throws ExecutionException, InterruptedException, TimeoutException {
        checkNotMainThread();
        if (!task.awaitCompletion(unit.toMillis(timeout))) throw new TimeoutException("Timed out waiting for Task");
        return resultOf(task);
    }

    private static <TResult> TResult resultOf(Task<TResult> task) throws ExecutionException {
        if (task.isSuccessful()) return task.getResult();
        throw new ExecutionException(task.getException());
    }

    private static void checkNotMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Must not be called on the main application thread");
        }
    }
}
