// Stands in for com.google.android.gms.tasks.TaskCompletionSource (play-services-tasks), part of the
// Play services client libraries, which need the device's Play services app that this host lacks.
// How the stand-ins (location settings, Places) complete the Tasks they hand out.
package com.google.android.gms.tasks;

/** Makes a Task and completes it. */
public class TaskCompletionSource<TResult> {
    private final Task<TResult> task = new Task<>();

    public TaskCompletionSource() {
    }

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        if (!task.complete(result, null)) throw new IllegalStateException("Task is already complete");
    }

    public void setException(Exception e) {
        if (e == null) throw new NullPointerException("Exception must not be null");
        if (!task.complete(null, e)) throw new IllegalStateException("Task is already complete");
    }
}
