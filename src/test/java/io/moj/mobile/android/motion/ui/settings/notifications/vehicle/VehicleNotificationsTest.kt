/*
 * Changes one vehicle's notification settings from the drawer's notifications list and checks the
 * notificationSettings and deviceConfigurations tables. The row helpers find a list row by its
 * title text or by a SettingsVehicleNotification's title resource. Every list lookup lays the list
 * out again, so rows can be found after the screen changes. The disturbance and speed settings
 * open their own views within the same activity.
 */
package io.moj.mobile.android.motion.ui.settings.notifications.vehicle

import android.app.Activity
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.settings.SettingsDriver
import io.moj.mobile.android.motion.ui.home.navdrawer.NavigationItem
import io.moj.mobile.android.motion.ui.settings.SettingsDriver.answer
import io.moj.mobile.android.motion.ui.settings.SettingsDriver.error
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VehicleNotificationsTest {

    /**
     * Finds the first bound row whose title equals title exactly, after laying the list out 5000
     * pixels tall; it throws NoSuchElementException when no row matches.
     */
    private fun row(screen: Activity, title: String): View {
        val recycler = screen.findViewById<RecyclerView>(R.id.recycler)
        recycler.measure(0, 0); recycler.layout(0, 0, 1080, 5000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.txt_title).text.toString() == title }
    }

    /**
     * Looks the row up by the setting's title string, so the lookup follows the text actually
     * displayed.
     */
    private fun row(screen: Activity, setting: SettingsVehicleNotification) = row(screen, screen.getString(setting.titleResId))

    /** The drawer's notifications, for her Civic, show the server's on/off; Ada turns on trip-start alerts, lowers her car's disturbance sensitivity and her speed limit. */
    @Test
    fun tripStartAndSpeed() {
        val backend = Backend.start()
        val screen = AppDriver.drawer(SettingsDriver.home(backend), NavigationItem.NOTIFICATIONS)
        AppDriver.settle(4)
        row(screen, "Blue Civic").performClick()
        AppDriver.settle(4)
        val subtitle = { it: SettingsVehicleNotification -> row(screen, it).findViewById<TextView>(R.id.txt_subtitle).text.toString() }
        // LOW_FUEL only has to start with On, since its subtitle may carry more text; AIR_FILTER
        // must read exactly Off.
        assertTrue(subtitle(SettingsVehicleNotification.LOW_FUEL).startsWith("On"))
        assertEquals("Off", subtitle(SettingsVehicleNotification.AIR_FILTER))
        // The switch inside the row is clicked, not the row itself; the server flag checked below
        // shows the toggle was sent.
        row(screen, SettingsVehicleNotification.TRIP_START).findViewById<SwitchCompat>(R.id.switch_value).performClick()
        AppDriver.settle(4)
        assertTrue(backend.table("notificationSettings").contains("\"EnableTripStartActivity\":true"))

        row(screen, SettingsVehicleNotification.DISTURBANCE).performClick()
        AppDriver.settle(4)
        // High is the threshold shown before any change.
        assertTrue(screen.findViewById<RadioButton>(R.id.radio_disturbance_threshold_high).isChecked)
        backend.reportVehicle("v-civic", """{"IgnitionState": {"Value": true}}""") // changed only while driving
        AppDriver.click(screen, R.id.radio_disturbance_threshold_low)
        AppDriver.settle(4)
        assertTrue(backend.table("deviceConfigurations").contains("\"DisturbanceThreshold\":\"LOW\""))
        screen.onBackPressed(); AppDriver.settle(2)

        row(screen, SettingsVehicleNotification.SPEED_LIMIT).performClick()
        AppDriver.settle(2)
        AppDriver.click(screen, R.id.container_settings_custom_notification)
        // Zero is refused with its own message and leaves the dialog open, so the next answer goes
        // to the same dialog.
        answer(screen, "0")
        assertEquals(screen.getString(R.string.settings_notifications_speed_error_zero_body), error(screen))
        answer(screen, "90")
        val settings = backend.table("notificationSettings")
        assertTrue(settings, settings.contains("\"SpeedThreshold\":{\"Value\":90"))
    }
}
