/*
 * Exercises the hotspot tile against a started Backend. One test renames the network and checks
 * the new name both on the server and on screen, then opens data use. The other sends a name that
 * is too long and expects the old name to stay on both sides and an error dialog to show. Two
 * helpers read the name from the two sides.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.overview.wifi

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonParser
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.ui.settings.SettingsDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WifiFlowTest {

    /**
     * Parses the mojios table and returns the WifiRadio Ssid stored for device m-101.
     */
    private fun ssidOnServer(backend: Backend) =
        JsonParser.parseString(backend.table("mojios")).asJsonObject["m-101"].asJsonObject["WifiRadio"].asJsonObject["Ssid"].asString

    /**
     * The shown name is the subtitle inside the SSID row.
     */
    private fun ssidShown(screen: Activity) =
        screen.findViewById<View>(R.id.container_ssid).findViewById<TextView>(R.id.txt_subtitle).text.toString()

    /** The hotspot tile shows the network; a new name is saved on the device; data use opens. */
    @Test
    fun hotspotNameIsChangedAndDataUseShown() {
        val backend = Backend.start()
        val screen = AppDriver.overviewTile(SettingsDriver.home(backend), "Hotspot")
        AppDriver.settle(4)
        assertEquals("Civic-WiFi", ssidShown(screen))
        AppDriver.click(screen, R.id.container_ssid)
        SettingsDriver.answer(screen, "Ada Hotspot")
        // The save and the device's re-fetch are two round trips in a row.
        repeat(20) { if (ssidShown(screen) != "Ada Hotspot") AppDriver.settle(1) }
        val dialog = ShadowDialog.getLatestDialog()
        // On failure, the message names the latest dialog, whether it is showing and its text, so
        // a refused save is visible.
        assertEquals("last dialog: ${dialog?.javaClass?.simpleName} showing ${dialog?.isShowing}: ${dialog?.findViewById<TextView>(android.R.id.message)?.text}", "Ada Hotspot", ssidOnServer(backend))
        assertEquals("Ada Hotspot", ssidShown(screen))

        AppDriver.click(screen, R.id.txt_data_usage)
        AppDriver.settle(4)
        assertTrue((screen as FragmentActivity).supportFragmentManager.fragments.any { it is SettingsWifiDataFragment })
    }

    /** A name the device refuses (over 32 characters) shows an error and keeps the old name. */
    @Test
    fun refusedNameKeepsTheOldOne() {
        val backend = Backend.start()
        val screen = AppDriver.overviewTile(SettingsDriver.home(backend), "Hotspot")
        AppDriver.settle(4)
        AppDriver.click(screen, R.id.container_ssid)
        // 33 characters, one more than the limit. No settle follows, so the checks run right after
        // the answer.
        SettingsDriver.answer(screen, "A".repeat(33))
        assertEquals("Civic-WiFi", ssidOnServer(backend))
        assertEquals("Civic-WiFi", ssidShown(screen))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
