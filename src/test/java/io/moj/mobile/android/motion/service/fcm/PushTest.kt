package io.moj.mobile.android.motion.service.fcm

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.firebase.messaging.FirebaseMessagingService
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.BuildConfig
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.preferences.Preference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PushTest {

    private val played = mutableListOf<DataSource>()

    /** Signs Ada in (her splash registers this device's token) and returns the push the server sends for a-1 (low fuel, Blue Civic). */
    private fun signedInPush(): Map<String, String> {
        ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo() }
        val backend = Backend.start()
        AppDriver.signIn(backend)
        return backend.pushesFor("a-1").single()
    }

    /** Hands the push to the app's messaging service as Android does; the app's notifications after it. */
    private fun deliver(data: Map<String, String>): List<Notification> {
        val intent = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("from", "fcm")
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        Robolectric.buildService(FcmMessagingService::class.java, intent).create().startCommand(0, 1)
        AppDriver.settle(2)
        val manager = AppDriver.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return shadowOf(manager).allNotifications.filter { it.extras.getString(Notification.EXTRA_TITLE) == "Low fuel" }
    }

    private fun vehicleSounds(json: String) = Preference.SOUND_VEHICLE_SETTINGS.setValue(AppDriver.app, json)

    /** The signed-in splash registers this device's token; a low-fuel push shows a notification and plays the chosen sound. */
    @Test
    fun pushShowsNotificationWithChosenSound() {
        val push = signedInPush()
        assertEquals("activities-all", push["observer"])
        vehicleSounds("""{"v-civic":{"LowFuel":{"Sound":"AlarmPulse","UseDefault":false}}}""")

        val shown = deliver(push).single()
        assertEquals("Blue Civic is low on fuel", shown.extras.getString(Notification.EXTRA_TEXT))
        val alarmPulse = Uri.parse("android.resource://${BuildConfig.APPLICATION_ID}/${R.raw.high}")
        assertEquals(listOf(DataSource.toDataSource(AppDriver.app, alarmPulse)), played)
    }

    /** A vehicle with notifications off, or a signed-out app, shows nothing. */
    @Test
    fun pushShowsNothingWhenTurnedOffOrSignedOut() {
        val push = signedInPush()
        vehicleSounds("""{"v-civic":{"UseDefault":true}}""")
        assertTrue(deliver(push).isEmpty())

        vehicleSounds("{}")
        Preference.PRIMARY_USER.setValue(AppDriver.app, null)
        assertTrue(deliver(push).isEmpty())
        assertTrue(played.isEmpty())
    }
}
