// Stands in for com.google.android.gms.tasks.OnSuccessListener (play-services-tasks), part of the
// Play services client libraries, which need the device's Play services app that this host lacks.
package com.google.android.gms.tasks;

/** Called on the main thread when a Task succeeds. */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
