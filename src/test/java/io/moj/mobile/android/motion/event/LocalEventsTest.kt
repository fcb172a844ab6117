/*
 * Runs analytics tracking of an event and a screen, which must not throw without an analytics key.
 * It then registers a NetworkStateBroadcastReceiver for the two internet events. Each local
 * broadcast must reach the listener in the order it was sent, and nothing may arrive after
 * unregister.
 */
package io.moj.mobile.android.motion.event

import io.moj.mobile.android.motion.analytics.Event
import io.moj.mobile.android.motion.analytics.Screen
import io.moj.mobile.android.motion.receiver.NetworkStateBroadcastReceiver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class LocalEventsTest {
    /** Tracking works without an analytics key; a network receiver hears local events until unregistered. */
    @Test
    fun networkStateReachesTheListenerUntilUnregistered() {
        val ctx = RuntimeEnvironment.getApplication()
        Event.HOME_SCREEN_MAP_FULLSCREEN_TAPPED.track(ctx)
        Screen.track(ctx, "HomeScreen", 3, null)
        val seen = mutableListOf<String>()
        val r = NetworkStateBroadcastReceiver()
        r.register(object : NetworkStateBroadcastReceiver.Listener {
            override fun onInternetAvailable() { seen += "up" }
            override fun onInternetUnavailable() { seen += "down" }
        }, ctx, LocalEvent.INTERNET_AVAILABLE, LocalEvent.INTERNET_UNAVAILABLE)
        LocalEventManager.broadcast(ctx, LocalEvent.INTERNET_UNAVAILABLE)
        LocalEventManager.broadcast(ctx, LocalEvent.INTERNET_AVAILABLE)
        // Idles the main looper so the queued broadcasts reach the listener before the receiver is
        // unregistered.
        Shadows.shadowOf(Looper.getMainLooper()).idle()
        r.unregister(ctx)
        // Sent after unregister and idled; the list staying at down, up shows this broadcast was
        // not heard.
        LocalEventManager.broadcast(ctx, LocalEvent.INTERNET_AVAILABLE)
        Shadows.shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("down", "up"), seen)
    }
}
