// Stands in for com.google.android.gms.tasks.OnFailureListener (play-services-tasks), part of the
// Play services client libraries, which need the device's Play services app that this host lacks.
package com.google.android.gms.tasks;

/** Called on the main thread when a Task fails. */
public interface OnFailureListener {
    void onFailure(Exception e);
}
