// Stands in for the Android support library member that SlidingUpPanel 3.4.0 (com.sothree.slidinguppanel,
// built against support-v4, no AndroidX release) calls, as Jetifier would map it: this build has only
// AndroidX, so each call hands on to the framework.
package android.support.v4.view;

import android.view.View;

public final class ViewCompat {
    private ViewCompat() {
    }

    public static boolean canScrollHorizontally(View view, int direction) { return view.canScrollHorizontally(direction); }
    public static boolean canScrollVertically(View view, int direction) { return view.canScrollVertically(direction); }
    public static void postInvalidateOnAnimation(View view) { view.postInvalidateOnAnimation(); }
    public static void setTranslationY(View view, float value) { view.setTranslationY(value); }
}
