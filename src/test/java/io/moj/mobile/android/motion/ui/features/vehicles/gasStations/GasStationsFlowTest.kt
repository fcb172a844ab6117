/*
 * Walks the gas stations feature on a signed-in home screen with a faked GPS fix. It covers the
 * station list, its filter dialog, the map with a marker tap, the details fragment, and the deep
 * link into the landing screen. home sets up location, the tutorial flag and sign-in, and
 * openGasStations builds on it through the Services tab. stations reads every adapter row as a
 * list of texts: the station name first, then the price. Each step settles the app before reading
 * views.
 */
package io.moj.mobile.android.motion.ui.features.vehicles.gasStations

import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.AppDriver.row
import io.moj.mobile.android.motion.AppDriver.texts
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.preferences.Preference
import android.app.Activity
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.appcompat.widget.Toolbar
import io.moj.mobile.android.motion.ui.features.vehicles.gasStations.filter.GasStationsFilterDialogFragment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import io.moj.mobile.android.motion.ui.quick_stop.GasStationDetailsFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import android.content.Intent
import android.net.Uri
import io.moj.mobile.android.motion.ui.splash.DeepLinkActivity
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GasStationsFlowTest {

    /** Ada signs in with the phone near her car; home, once it has its gas price session. */
    private fun home(): FragmentActivity {
        // A GPS fix near the car, stamped with the current time.
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 49.2820; longitude = -123.1210; time = System.currentTimeMillis() }
        shadowOf(AppDriver.app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here)
        // Marks the tutorial as shown so that it does not cover home.
        Preference.tutorialIsShown(AppDriver.app)
        val home = AppDriver.signIn(Backend.start()) as FragmentActivity
        AppDriver.settle(10)
        return home
    }

    /** Opens gas stations from the Services tab of home, near the phone's location; returns the screen. */
    private fun openGasStations(): FragmentActivity {
        val home = home()
        // Row 3 of the Services tab is the gas stations entry.
        row(AppDriver.servicesTab(home), 3).performClick()
        val gas = AppDriver.open(AppDriver.nextScreen()!!) as FragmentActivity
        AppDriver.settle(6)
        return gas
    }

    private fun stations(gas: Activity): List<List<String>> {
        val list = gas.findViewById<RecyclerView>(R.id.recycler)
        // Uses the adapter's item count, so every station is read and not only the attached
        // children.
        return (0 until list.adapter!!.itemCount).map { texts(row(list, it)) }
    }

    /** Stations near the car by price, then diesel nearest first, on the map, and one station's details. */
    @Test
    fun findGasStation() {
        val gas = openGasStations()
        // The default order is by price, so the first row is the cheapest station at $1.77.
        assertEquals(listOf("Husky", "\$1.77"), stations(gas)[0].take(2))
        assertEquals(6, stations(gas).size)

        gas.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_filter, 0)
        AppDriver.settle(2)
        // single fails if no filter dialog, or more than one, is showing.
        val dialog = gas.supportFragmentManager.fragments.filterIsInstance<GasStationsFilterDialogFragment>().single().dialog!!
        dialog.findViewById<RadioButton>(R.id.radio_diesel).isChecked = true
        // Chooses diesel and the nearby sort, then applies them from the dialog toolbar's apply
        // action.
        dialog.findViewById<RadioButton>(R.id.radio_nearby).isChecked = true
        dialog.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.apply, 0)
        AppDriver.settle(4)
        // Five stations remain after the fuel filter, now ordered nearest first.
        assertEquals(listOf("Shell", "Chevron", "Mobil", "Petro-Canada", "Husky"), stations(gas).map { it[0] })

        // Switches from the list to the map.
        AppDriver.click(gas, R.id.toggleViewButton)
        AppDriver.settle(4)
        // The MapView is found by following each group's first child down from the map container;
        // getMapAsync then hands back the GoogleMap for the marker tap.
        var map: GoogleMap? = null
        (gas.findViewById<View>(R.id.container_map) as ViewGroup).let { generateSequence(it as View) { v -> (v as? ViewGroup)?.getChildAt(0) } }
            .filterIsInstance<MapView>().first().getMapAsync { map = it }
        AppDriver.settle(2)
        // Picks the marker at latitude 49.284 and taps it, which fills the bottom sheet with that
        // station's card.
        map!!.performMarkerClick(map!!.drawnMarkers().first { it.position.latitude == 49.284 })
        AppDriver.settle(2)
        val sheet = gas.findViewById<View>(R.id.bottom_sheet).findViewById<RecyclerView>(R.id.recycler)
        val card = row(sheet, 0)
        assertEquals("Robson Shell", card.findViewById<TextView>(R.id.txt_name).text.toString())
        card.performClick()
        AppDriver.settle(2)
        // Tapping the card adds the details fragment, and the visit is recorded in the gas station
        // history preference.
        assertTrue(gas.supportFragmentManager.fragments.any { it is GasStationDetailsFragment })
        assertEquals("1005 Robson St,", gas.findViewById<TextView>(R.id.txt_address).text.toString())
        assertTrue(Preference.GAS_STATIONS_HISTORY.getValue(gas) != null)
    }

    /**
     * The gas stations link opens the landing screen for the car. The app started without
     * location access, so it asks for location before it counts stations; "show me" lists those
     * near the car.
     */
    @Test
    fun landingFromItsLink() {
        home()
        // The deep link carries the car's asset id, and the activity that follows must be
        // LandingActivity.
        Robolectric.buildActivity(DeepLinkActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("motion://app/gasstations?assetId=v-civic"))).setup()
        val opened = mutableListOf<Intent>()
        // Settles in rounds of 10, at most six times, collecting started intents until
        // LandingActivity shows up.
        repeat(6) { if (opened.none { it.component?.className == LandingActivity::class.java.name }) opened += AppDriver.settle(10) }
        val landing = AppDriver.open(opened.single { it.component?.className == LandingActivity::class.java.name }) as FragmentActivity
        AppDriver.settle(4)
        assertEquals("Blue Civic", landing.title.toString())
        // Without location access, the landing screen shows the locations-disabled dialog before
        // it counts stations.
        assertTrue(landing.supportFragmentManager.findFragmentByTag("TAG_LOCATIONS_DISABLED_DIALOG") != null)
        // The show me button opens the list near the car; its first row matches the one reached
        // from the Services tab.
        AppDriver.click(landing, R.id.btn_show_me)
        val gas = AppDriver.open(AppDriver.nextScreen()!!)
        AppDriver.settle(6)
        assertEquals(listOf("Husky", "\$1.77"), stations(gas)[0].take(2))
    }
}
