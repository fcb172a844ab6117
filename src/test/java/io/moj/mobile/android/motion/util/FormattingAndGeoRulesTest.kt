/*
 * Pins down number formatting, speed-limit title conversion and the geographic helpers under the
 * en-US qualifier, which fixes decimal separators and unit text. Each test calls the utilities
 * directly with literal inputs and compares exact strings, or values within a tolerance. Only the
 * speed-limit test touches stored preferences, setting the measurement unit to imperial before
 * converting.
 */
package io.moj.mobile.android.motion.util

import com.google.android.gms.maps.model.LatLng
import io.moj.mobile.android.motion.data.model.Geofence
import io.moj.mobile.android.motion.data.model.MeasurementUnit
import io.moj.mobile.android.motion.data.model.MojioLatLng
import io.moj.mobile.android.motion.data.preferences.Preference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en-rUS")
class FormattingAndGeoRulesTest {

    @Test
    fun numbersAreRoundedToTheirDecimalsAndStep() {
        // Pinned cases: 45.63 at one decimal gives "45.6", and a whole 45.0 prints "45" with no
        // decimal part. 12.3456 at three decimals rounds up to "12.346", null prints "0", and the
        // two calls with a step argument are pinned as given.
        assertEquals("45.6", ContentUtils.roundForSignificance(45.63f, 1, 0))
        assertEquals("45", ContentUtils.roundForSignificance(45.0f, 1, 0))
        assertEquals("12.346", ContentUtils.roundForSignificance(12.3456f, 3))
        assertEquals("0.05", ContentUtils.roundForSignificance(0.073f, 2, 2, 5.0))
        assertEquals("1.3", ContentUtils.roundForSignificance(1.31f, 2, 1, 5.0))
        assertEquals("0", ContentUtils.roundForSignificance(null, 2))
    }

    /** A speeding title is rewritten into the user's unit; one without a number, or with the unit written otherwise, stays as it is. */
    @Test
    fun speedLimitTitlesTakeTheUsersUnit() {
        val app = RuntimeEnvironment.getApplication()
        Preference.MEASUREMENT_UNIT.setValue(app, MeasurementUnit.IMPERIAL.key)
        // A number before a lowercase km/h is converted to mph and printed with one decimal. A
        // title with no number, or with the unit in uppercase, does not match and comes back
        // unchanged.
        assertEquals("Blue Civic went 62.0 mph", NotificationUtils.getFormattedSpeedLimitTitle(app, "Blue Civic went 100 km/h"))
        assertEquals("Speed limit exceeded", NotificationUtils.getFormattedSpeedLimitTitle(app, "Speed limit exceeded"))
        assertEquals("Blue Civic went 100 KM/H", NotificationUtils.getFormattedSpeedLimitTitle(app, "Blue Civic went 100 KM/H"))
    }

    @Test
    fun distancesAndOffsetsAgree() {
        val vancouver = LatLng(49.2827, -123.1207)
        val seattle = LatLng(47.6062, -122.3321)
        // About 195 km separate the two cities, accepted within 2 km.
        assertEquals(195_000.0, LocationUtils.distanceBetween(vancouver, seattle), 2_000.0)
        // An offset of 1000 m on heading 45 must land 1000 m away within 1 m. It must also lie
        // northeast, with both latitude and longitude larger than the start.
        val corner = MapUtils.computeOffset(vancouver, 1000.0, 45.0)
        assertEquals(1000.0, LocationUtils.distanceBetween(vancouver, corner), 1.0)
        assertTrue(corner.latitude > vancouver.latitude && corner.longitude > vancouver.longitude)
    }

    @Test
    fun geofenceIsACircleOrAPolygon() {
        // The circle has a centre and radius but no polygon; the square's four corners span 0 to
        // 2, so its centre is (1, 1).
        val circle = Geofence().apply { region = Geofence.Region().apply { lat = 49.0; lng = -123.0; radius = 500f } }
        val square = Geofence().apply {
            region = Geofence.Region().apply {
                polygon = listOf(MojioLatLng(0.0, 0.0), MojioLatLng(0.0, 2.0), MojioLatLng(2.0, 2.0), MojioLatLng(2.0, 0.0))
            }
        }
        assertTrue(circle.isRound())
        assertFalse(isPolygonal(circle))
        assertTrue(isPolygonal(square))
        assertEquals(LatLng(1.0, 1.0), GeofenceUtils.getCenter(square))
        assertNull(GeofenceUtils.getPolygonCoordinates(circle))

        // Giving the polygon a radius turns it into a circle around its centre.
        GeofenceUtils.setRadius(square, 250f)
        assertTrue(isRound(square))
        // The new circle is centred where the square's centre was, with latitude 1.0, and its
        // polygon is dropped.
        assertEquals(1.0, square.region!!.lat, 0.0)
        assertNull(square.region!!.polygon)

        // The copy gets its own region: setting its radius to 100 leaves the original at 500.
        val copy = Geofence(circle).apply { region!!.radius = 100f }
        assertEquals(500f, circle.region!!.radius!!, 0f)
        assertEquals(100f, copy.region!!.radius!!, 0f)
    }
}
