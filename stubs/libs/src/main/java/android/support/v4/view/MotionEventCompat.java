// Stands in for the Android support library member that SlidingUpPanel 3.4.0 (com.sothree.slidinguppanel,
// built against support-v4, no AndroidX release) calls, as Jetifier would map it: this build has only
// AndroidX, so each call hands on to the framework.
package android.support.v4.view;

import android.view.MotionEvent;

public final class MotionEventCompat {
    private MotionEventCompat() {
    }

    public static int getActionMasked(MotionEvent event) { return event.getActionMasked(); }
    public static int getActionIndex(MotionEvent event) { return event.getActionIndex(); }
    public static int findPointerIndex(MotionEvent event, int pointerId) { return event.findPointerIndex(pointerId); }
    public static int getPointerId(MotionEvent event, int pointerIndex) { return event.getPointerId(pointerIndex); }
    public static float getX(MotionEvent event, int pointerIndex) { return event.getX(pointerIndex); }
    public static float getY(MotionEvent event, int pointerIndex) { return event.getY(pointerIndex); }
    public static int getPointerCount(MotionEvent event) { return event.getPointerCount(); }
}
