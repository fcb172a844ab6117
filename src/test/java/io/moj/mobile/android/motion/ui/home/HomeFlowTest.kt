package io.moj.mobile.android.motion.ui.home

import android.Manifest
import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import io.moj.mobile.android.motion.AppDriver
import io.moj.mobile.android.motion.AppDriver.fragments
import io.moj.mobile.android.motion.Backend
import io.moj.mobile.android.motion.R
import io.moj.mobile.android.motion.data.preferences.Preference
import io.moj.mobile.android.motion.ui.home.contextualcard.ContextualCardFragment
import io.moj.mobile.android.motion.ui.home.navdrawer.NavigationItem
import io.moj.mobile.android.motion.ui.home.selector.AssetSelectorActivity
import io.moj.mobile.android.motion.ui.shared.AddressNameTag
import io.moj.mobile.android.motion.ui.shared.TermsActivity
import io.moj.mobile.android.motion.ui.WebViewActivity
import io.moj.mobile.android.motion.ui.alexa.AlexaInfoActivity
import io.moj.mobile.android.motion.ui.features.vehicles.tripDetails.TripDetailsActivity
import io.moj.mobile.android.motion.ui.home.misc.InfoActivity
import io.moj.mobile.android.motion.ui.onboarding.tutorial.OnboardingTutorialActivity
import io.moj.mobile.android.motion.ui.settings.SettingsActivity
import io.moj.mobile.android.motion.ui.settings.geofence.GeofenceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.content.Intent
import com.google.android.gms.maps.model.LatLng

@RunWith(RobolectricTestRunner::class)
class HomeFlowTest {
    private val backend = Backend.start()

    /** Android hands [screen]'s result to the screen that started it, which hands it to its fragment. */
    private fun returnResult(caller: Activity, screen: Activity) {
        shadowOf(caller).receiveResult(screen.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        AppDriver.settle(3)
    }

    /**
     * Home asks for the marketing terms: each drawer it builds before her choice is known opens
     * them, and she accepts each, scrolled to its end.
     */
    private fun acceptTerms(home: FragmentActivity, opened: List<Intent>) {
        for (intent in opened.filter { it.component!!.className == TermsActivity::class.java.name }) {
            val terms = AppDriver.open(intent)
            terms.findViewById<View>(R.id.webview).scrollTo(0, 2000)
            AppDriver.click(terms, R.id.btn_accept)
            assertTrue(terms.isFinishing)
            returnResult(home, terms)
        }
    }

    /** Ada, who has seen the tutorial, signs in and accepts the terms; home shows her vehicles. */
    private fun home(): FragmentActivity {
        Preference.tutorialIsShown(AppDriver.app)
        shadowOf(AppDriver.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val home = AppDriver.signIn(backend) as FragmentActivity
        acceptTerms(home, AppDriver.settle(6))
        return home
    }

    private fun homeFragment(home: FragmentActivity) = fragments(home.supportFragmentManager).filterIsInstance<HomeFragment>().single()

    /** The map the home screen draws on, as the map view hands it to its callbacks. */
    private fun map(fragment: HomeFragment): GoogleMap {
        var map: GoogleMap? = null
        fragments(fragment.childFragmentManager).filterIsInstance<SupportMapFragment>().single().getMapAsync { map = it }
        AppDriver.settle(1)
        return map!!
    }

    private fun markerNames(map: GoogleMap) = map.drawnMarkers().mapNotNull { (it.tag as? AddressNameTag)?.name }

    private fun panelTitle(fragment: HomeFragment) = fragment.requireView().findViewById<TextView>(R.id.txt_title).text.toString()

    /** The home map gets onMapReady (the app styles it), shows each vehicle where it is, and the panel the selected one. */
    @Test
    fun mapShowsVehiclesAndPanelShowsSelected() {
        val fragment = homeFragment(home())
        val map = map(fragment)
        assertNotNull(map.appliedStyle())
        assertEquals(listOf("Blue Civic", "Work Truck"), markerNames(map))
        assertEquals(LatLng(49.2827, -123.1207), map.drawnMarkers()[0].position)
        assertEquals("Blue Civic", panelTitle(fragment))
    }

    /** The selector lists her vehicles; picking one makes it home's selected vehicle. */
    @Test
    fun selectorPicksVehicle() {
        val home = home()
        val fragment = homeFragment(home)
        fragment.requireView().findViewById<View>(R.id.btn_selector).performClick()
        val selector = AppDriver.open(AppDriver.nextScreen()!!)
        val recycler = selector.findViewById<RecyclerView>(R.id.recycler)
        recycler.measure(0, 0); recycler.layout(0, 0, 1080, 2000)
        val rows = (0 until recycler.childCount).map { recycler.getChildAt(it) }
        assertEquals(listOf("Blue Civic", "Work Truck"), rows.map { it.findViewById<TextView>(R.id.txt_title).text })
        rows[1].performClick()
        assertTrue(selector.isFinishing)
        returnResult(home, selector)
        assertEquals("Work Truck", panelTitle(fragment))
        assertEquals("v-f150", Preference.SELECTED_ASSET.getValue(home))
    }

    /** Each item of the navigation drawer opens its screen (FAQ and third-party apps leave the app for Intercom and the browser). */
    @Test
    fun drawerItemsOpenTheirScreens() {
        val home = home()
        val screens = mapOf(
            NavigationItem.ACCOUNT to SettingsActivity::class.java, NavigationItem.DEVICES to SettingsActivity::class.java,
            NavigationItem.NOTIFICATIONS to SettingsActivity::class.java, NavigationItem.GEOFENCES to GeofenceActivity::class.java,
            NavigationItem.ALEXA to AlexaInfoActivity::class.java, NavigationItem.TUTORIAL to OnboardingTutorialActivity::class.java,
            NavigationItem.HELP_AND_FEEDBACK to SettingsActivity::class.java, NavigationItem.ADDITIONAL_INFO to InfoActivity::class.java,
            NavigationItem.DATA_PRIVACY to WebViewActivity::class.java, NavigationItem.MARKETING_OPT_IN to TermsActivity::class.java,
            NavigationItem.ABOUT to SettingsActivity::class.java)
        assertEquals(screens.keys + NavigationItem.BROWSE_FAQ + NavigationItem.THIRD_PARTY_APPS, NavigationItem.getNavigationItems(home).toSet())
        screens.forEach { (item, screen) -> assertEquals(item.name, screen, AppDriver.drawer(home, item).javaClass) }
    }

    /** The selected vehicle's cards show in the panel; the last trip card's action opens that trip. */
    @Test
    fun cardActionOpensItsScreen() {
        val home = home()
        val cards = fragments(home.supportFragmentManager).filterIsInstance<ContextualCardFragment>()
        assertEquals(listOf("Last trip", "SOS", "Low fuel"), cards.map { it.requireView().findViewById<TextView>(R.id.txt_title).text.toString() })
        cards[0].requireView().performClick()
        val trip = AppDriver.nextScreen()!!
        assertEquals(TripDetailsActivity::class.java.name, trip.component!!.className)
        assertEquals("t-102", trip.getStringExtra("EXTRA_TRIP_ID"))
    }

    /** Home asks for the marketing terms once; scrolled to their end and accepted, the consent is stored on the server. */
    @Test
    fun termsAcceptanceIsStored() {
        home()
        assertEquals("accepted", backend.userStorage("u-ada", "MarketingConsentAccepted"))
    }

    /** The info screen's link opens its web page; a vehicle's info window on the map opens its street view. */
    @Test
    fun infoPageAndStreetView() {
        val home = home()
        val info = AppDriver.drawer(home, NavigationItem.ADDITIONAL_INFO)
        val text = info.findViewById<TextView>(R.id.txt_info1)
        val span = (text.text as android.text.Spanned).getSpans(0, text.text.length, android.text.style.ClickableSpan::class.java).single()
        span.onClick(text)
        val page = AppDriver.open(AppDriver.nextScreen()!!)
        assertEquals("https://www.mobility-platform.example/info", shadowOf(page.findViewById<android.webkit.WebView>(R.id.web_view)).lastLoadedUrl)
        val fragment = homeFragment(home)
        val map = map(fragment)
        map.performInfoWindowClick(map.drawnMarkers().first { (it.tag as? AddressNameTag)?.name == "Blue Civic" })
        val street = AppDriver.open(AppDriver.nextScreen()!!)
        AppDriver.settle(2)
        var position: com.google.android.gms.maps.model.LatLng? = null
        street.findViewById<com.google.android.gms.maps.StreetViewPanoramaView>(R.id.panoramaView).getStreetViewPanoramaAsync { position = it.location?.position }
        AppDriver.settle(1)
        assertEquals(LatLng(49.2827, -123.1207), position)
    }
}
