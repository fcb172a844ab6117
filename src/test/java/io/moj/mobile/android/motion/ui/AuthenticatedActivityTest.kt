/*
 * Checks the sign-in guard that AuthenticatedActivity gives its subclasses. With no primary user,
 * the activity starts the splash entry point and finishes. With a user set, it stays open until
 * the preference is cleared while it is stopped.
 */
package io.moj.mobile.android.motion.ui

import android.content.Context
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.event.LocalEvent
import io.moj.mobile.android.motion.event.LocalEventManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthenticatedActivityTest {

    /**
     * An empty subclass, so only the base class's behaviour is under test.
     */
    class Screen : AuthenticatedActivity()

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun signedOutUserIsSentToSignIn() {
        val activity = Robolectric.buildActivity(Screen::class.java).setup().get()

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(context.getString(R.string.splash_activity_entry_point_class_name), next.component?.className)
        assertTrue(activity.isFinishing)
        /**
         * Exactly one activity was started; after the splash the queue is empty.
         */
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun signedInUserStaysUntilSignedOutElsewhere() {
        Preference.PRIMARY_USER.setValue(context, "user-1")
        val controller = Robolectric.buildActivity(Screen::class.java).setup()
        assertNull(shadowOf(controller.get()).nextStartedActivity)
        assertFalse(controller.get().isFinishing)

        // The user is cleared while the activity is stopped, then it is restarted, so the guard
        // must also run on restart or start and not only on create.
        controller.pause().stop()
        Preference.PRIMARY_USER.setValue(context, null)
        controller.restart().start()
        assertTrue(controller.get().isFinishing)
    }
}
