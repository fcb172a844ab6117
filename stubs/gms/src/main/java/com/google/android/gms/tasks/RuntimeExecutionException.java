// Stands in for com.google.android.gms.tasks.RuntimeExecutionException (play-services-tasks), part
// of the Play services client libraries, which need the device's Play services app that this host
// lacks. Thrown by Task.getResult() on a failed task.
package com.google.android.gms.tasks;

/** Wraps the failure of a Task whose result was asked for. */
public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
