// Stands in for the Android support library member that SlidingUpPanel 3.4.0 (com.sothree.slidinguppanel,
// built against support-v4, no AndroidX release) calls, as Jetifier would map it: this build has only
// AndroidX, so each call hands on to the framework.
package android.support.v4.view;

import android.view.VelocityTracker;

public final class VelocityTrackerCompat {
    private VelocityTrackerCompat() {
    }

    public static float getXVelocity(VelocityTracker tracker, int pointerId) { return tracker.getXVelocity(pointerId); }
    public static float getYVelocity(VelocityTracker tracker, int pointerId) { return tracker.getYVelocity(pointerId); }
}
